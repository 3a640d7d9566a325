/*
 * Preset of PeerAccessDialog showing a single line, the access link, with no title.
 */
package threads.server.pins;

import androidx.annotation.NonNull;

// this node's access link
public class PeerDetailDialog extends PeerAccessDialog {
    public static final String TAG = PeerDetailDialog.class.getSimpleName();

    public static PeerDetailDialog newInstance(@NonNull String access) {
        PeerDetailDialog dialog = new PeerDetailDialog();
        dialog.setArguments(arguments(null, access));
        return dialog;
    }
}
