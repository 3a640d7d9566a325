/*
 * ViewModel holding the live list of all peers. The query is created once in the constructor, so
 * it survives configuration changes and every observer shares it.
 */
package threads.server.core.peers;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

public class PeersViewModel extends AndroidViewModel {
    private final LiveData<List<PeerInfo>> peers;

    public PeersViewModel(@NonNull Application application) {
        super(application);
        peers = PeerStore.getInstance(application).getLivePeers();
    }

    public LiveData<List<PeerInfo>> getPeers() {
        return peers;
    }
}
