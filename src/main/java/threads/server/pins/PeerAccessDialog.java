/*
 * DialogFragment that shows a title and lines of text. Both are kept in the arguments bundle, so
 * they survive recreation. onCreateDialog drops empty lines and joins the rest with blank lines
 * into an AlertDialog that has only an OK button. Subclasses add only their own factories built on
 * arguments.
 */
package threads.server.pins;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Shows a title and lines of text; ContentInfoDialog and PeerDetailDialog show theirs the same way.
 */
public class PeerAccessDialog extends DialogFragment {
    public static final String TAG = PeerAccessDialog.class.getSimpleName();
    private static final String TITLE = "title";
    private static final String LINES = "lines";

    public static PeerAccessDialog newInstance(@NonNull String access, @NonNull String pid,
                                               @NonNull String title, @NonNull String address) {
        PeerAccessDialog dialog = new PeerAccessDialog();
        // Shown in the order pid, address, access, although access is the first parameter.
        dialog.setArguments(arguments(title, pid, address, access));
        return dialog;
    }

    // empty lines are left out
    @NonNull
    static Bundle arguments(@Nullable String title, @NonNull String... lines) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, title);
        bundle.putStringArray(LINES, lines);
        return bundle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = requireArguments();
        List<String> lines = new ArrayList<>();
        // requireNonNull throws if the arguments were not built by arguments().
        for (String line : Objects.requireNonNull(bundle.getStringArray(LINES))) {
            // isEmpty treats null and "" alike, so {"a", "", "b"} shows "a", a blank line, then
            // "b".
            if (!TextUtils.isEmpty(line)) {
                lines.add(line);
            }
        }
        // With a null listener, OK only dismisses the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(bundle.getString(TITLE))
                .setMessage(TextUtils.join("\n\n", lines))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
