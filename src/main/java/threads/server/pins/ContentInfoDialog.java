/*
 * Preset of PeerAccessDialog for a pin: the title, then the content id, the uri and the addresses,
 * in that order. An empty uri line is dropped when the dialog is built.
 */
package threads.server.pins;

import androidx.annotation.NonNull;

// a pin's content id, its ipfs uri (empty when unpinned) and its gateway address
public class ContentInfoDialog extends PeerAccessDialog {
    public static final String TAG = ContentInfoDialog.class.getSimpleName();

    public static ContentInfoDialog newInstance(@NonNull String addresses, @NonNull String cid,
                                                @NonNull String title, @NonNull String uri) {
        ContentInfoDialog dialog = new ContentInfoDialog();
        // Addresses come first as a parameter but are shown last.
        dialog.setArguments(arguments(title, cid, uri, addresses));
        return dialog;
    }
}
