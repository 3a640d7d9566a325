/*
 * RenameDialog variant for adding a swarm peer. Its message shows the pid and the optional
 * address, and confirming stores a new PeerInfo row and enqueues the connect work.
 */
package threads.server.pins;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import threads.server.core.peers.PeerInfo;
import threads.server.core.peers.PeerStore;
import threads.server.utils.ConnectivityChecker;
import threads.server.work.UserConnectWorker;

// shows a swarm peer's pid and address; OK stores the peer under the name typed and connects it
public class AddPeerDialog extends RenameDialog {
    public static final String TAG = AddPeerDialog.class.getSimpleName();

    public static AddPeerDialog newInstance(@NonNull String pid, @Nullable String address) {
        AddPeerDialog dialog = new AddPeerDialog();
        // No title. A null address leaves just the pid as the message; otherwise the pid and the
        // address are separated by a blank line.
        dialog.setArguments(arguments(pid, null, address == null ? pid : pid + "\n\n" + address));
        return dialog;
    }

    @Override
    void store(@NonNull Context context, @NonNull String pid, @NonNull String name) {
        // as in PeersFragment: connecting only while a network is up, and the work UUID is kept
        OneTimeWorkRequest work = UserConnectWorker.getWork(pid);
        // The request's id is stored as text, and PeerService.deletePeers later cancels by it.
        // With REPLACE, an existing row for this pid is overwritten, starting again as not
        // connected with content false.
        PeerStore.getInstance(context).insertPeer(new PeerInfo(pid, name, false,
                ConnectivityChecker.isConnected(context), false, work.getId().toString()));
        WorkManager.getInstance(context).enqueue(work);
    }
}
