/*
 * Deletes peers by first cancelling each one's stored WorkManager job and then removing its row.
 */
package threads.server.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import threads.server.core.peers.PeerInfo;
import threads.server.core.peers.PeerStore;

public class PeerService {

    // cancels each peer's connect work, then forgets the peer
    public static void deletePeers(@NonNull Context context, @NonNull String... pids) {
        PeerStore peerStore = PeerStore.getInstance(context);
        // Pids not in the store are ignored, and duplicates do no harm.
        List<String> deleted = Arrays.asList(pids);
        // Every stored row is scanned. The work id is read from the row before it is removed,
        // since it cannot be read afterwards.
        for (PeerInfo peer : peerStore.getPeers()) {
            if (deleted.contains(peer.getPid())) {
                UUID uuid = peer.getWorkUUID();
                if (uuid != null) {
                    WorkManager.getInstance(context).cancelWorkById(uuid);
                }
                peerStore.removePeer(peer.getPid());
            }
        }
    }
}
