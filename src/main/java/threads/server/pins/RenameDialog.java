/*
 * DialogFragment that asks for a name for a pid. The pid, title and message are kept in the
 * arguments bundle. OK passes the typed text to store, which by default sets the peer's alias and
 * which AddPeerDialog overrides. OK is enabled only while the field has text, checked when the
 * dialog shows and after each edit.
 */
package threads.server.pins;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

import threads.server.R;
import threads.server.core.peers.PeerStore;

/**
 * Asks for a peer's name; OK stays off while the field is empty. AddPeerDialog asks the same way.
 */
public class RenameDialog extends DialogFragment {
    public static final String TAG = RenameDialog.class.getSimpleName();
    private static final String PID = "pid";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    /**
     * Set in onCreateDialog; enableOk and the OK handler read it, so they work only after the
     * dialog is built.
     */
    private TextInputEditText nameInput;

    public static RenameDialog newInstance(@NonNull String pid, @NonNull String title) {
        RenameDialog dialog = new RenameDialog();
        dialog.setArguments(arguments(pid, title, null));
        return dialog;
    }

    @NonNull
    static Bundle arguments(@NonNull String pid, @Nullable String title, @Nullable String message) {
        Bundle bundle = new Bundle();
        bundle.putString(PID, pid);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        return bundle;
    }

    /**
     * Package-private hook for subclasses. It runs on the main thread from the OK click, which
     * PeersDatabase allows.
     */
    void store(@NonNull Context context, @NonNull String pid, @NonNull String name) {
        PeerStore.getInstance(context).setAlias(pid, name);
    }

    private void enableOk(@NonNull AlertDialog dialog) {
        // Checks length only, so a name of spaces is accepted. getButton gives no button before
        // the dialog is shown, which is why the first call comes from the show listener.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(nameInput.length() > 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = requireArguments();
        // Throws if the arguments carry no pid.
        String pid = Objects.requireNonNull(bundle.getString(PID));
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.rename_file, null);
        nameInput = view.findViewById(R.id.file_name);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(bundle.getString(TITLE))
                .setMessage(bundle.getString(MESSAGE))
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                        store(requireContext(), pid, String.valueOf(nameInput.getText())))
                .create();
        // The positive button exists only once the dialog is shown, so the first check waits for
        // the show event.
        dialog.setOnShowListener(dialogInterface -> enableOk(dialog));
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Checked again after every edit, so clearing the field turns OK off.
                enableOk(dialog);
            }
        });
        return dialog;
    }
}
