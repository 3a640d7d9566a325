/*
 * Lets the user rename a pin: newInstance packs the pin's idx and current name into the arguments,
 * onCreateDialog reads them back into an AlertDialog with a pre-filled text field, and OK sends
 * the field's text with that idx to PinManager.setName. A text watcher turns the OK button off
 * while the field is empty. The soft keyboard is hidden when OK is handled and again when the
 * dialog is dismissed. context is set in onAttach and cleared in onDetach, so the dialog's work
 * depends on being attached.
 */
package threads.server.pins;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import logging.LogUtils;

import java.util.Objects;

import threads.server.R;
import threads.server.manager.PinManager;

public class RenamePinDialog extends DialogFragment {
    public static final String TAG = RenamePinDialog.class.getSimpleName();
    /**
     * 500 ms debounce for the OK button, e.g. a second tap 200 ms after an accepted one returns
     * without renaming.
     */
    private long lastClickTime = 0;
    private Context context;
    private TextInputEditText nameInput;

    public RenamePinDialog() {
    }

    /**
     * Reads the field at click time and stores its text exactly as typed, without trimming.
     */
    private void renameFile(long idx, @NonNull DialogInterface dialog, int which) {

        if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        hideKeyboard();

        Editable editable = nameInput.getText();
        // A null Editable throws here and the rename does not happen.
        Objects.requireNonNull(editable);
        String name = editable.toString();

        PinManager pinManager = PinManager.getInstance(context);
        pinManager.setName(idx, name);

    }

    /**
     * Putting idx and name in the arguments bundle lets the values survive the fragment being
     * recreated.
     */
    public static RenamePinDialog newInstance(long idx, @NonNull String name) {

        Bundle bundle = new Bundle();
        bundle.putLong("idx", idx);
        bundle.putString("name", name);
        RenamePinDialog dialog = new RenamePinDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
            }

        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        context = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        // Uses the context stored in onAttach, which the fragment lifecycle runs before
        // onCreateDialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);

        Bundle bundle = getArguments();
        Objects.requireNonNull(bundle);
        // Missing arguments fall back to idx 0 and an empty name.
        long idx = bundle.getLong("idx", 0L);
        String name = bundle.getString("name", "");

        View view = inflater.inflate(R.layout.rename_file, null);
        nameInput = view.findViewById(R.id.file_name);
        // The prefill happens before the watcher is added, so it does not run afterTextChanged.
        nameInput.setText(name);
        nameInput.requestFocus();

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                try {
                    // getDialog can be null before the dialog exists, so the button update is
                    // skipped in that case.
                    AlertDialog dlg = (AlertDialog) getDialog();
                    if (dlg != null) {
                        Button btn = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        // An empty field disables OK and any text enables it.
                        if (editable.length() > 0) {
                            btn.setEnabled(true);
                        } else {
                            btn.setEnabled(false);
                        }
                    }
                } catch (Throwable e) {
                    LogUtils.error(TAG, e);
                }

            }


        });

        dialog.setView(view)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                        renameFile(idx, dialogInterface, i))
                .setTitle(R.string.rename_file);
        AlertDialog mDialog = dialog.create();
        Window window = mDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            // Places the dialog at the top of the screen, centred horizontally, full width and as
            // tall as its content.
            wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return mDialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Hides the keyboard on every kind of dismissal, including back and outside taps, not only
        // after OK.
        hideKeyboard();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }


}
