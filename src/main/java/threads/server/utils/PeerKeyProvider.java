/*
 * Maps between adapter positions and peer-ID keys for RecyclerView selection, delegating both ways
 * to PeersAdapter.
 */
package threads.server.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemKeyProvider;

public class PeerKeyProvider extends ItemKeyProvider<String> {
    private final PeersAdapter adapter;

    public PeerKeyProvider(@NonNull PeersAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public String getKey(int position) {
        // The key for a position is the pid that PeersAdapter reports for it.
        return adapter.getPid(position);
    }

    @Override
    public int getPosition(@NonNull String key) {
        // The position is found by asking PeersAdapter for the pid's row.
        return adapter.getPosition(key);
    }
}
