/*
 * Room DAO for the PeerInfo table, reached through the PeersDatabase singleton. It offers one-shot
 * and live reads and per-column updates by pid.
 */
package threads.server.core.peers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;
import java.util.UUID;

@Dao
public interface PeerStore {

    static PeerStore getInstance(@NonNull Context context) {
        return PeersDatabase.getInstance(context).peerStore();
    }

    /**
     * With REPLACE, inserting a pid that already exists overwrites the whole row, including alias,
     * flags and work id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertPeer(@NonNull PeerInfo peer);

    @Query("SELECT * FROM PeerInfo")
    List<PeerInfo> getPeers();

    /**
     * Room re-runs this query and emits a new list whenever the table changes.
     */
    @Query("SELECT * FROM PeerInfo")
    LiveData<List<PeerInfo>> getLivePeers();

    @Query("SELECT pid FROM PeerInfo")
    List<String> getPeerPids();

    @Query("SELECT connected FROM PeerInfo WHERE pid = :pid")
    boolean isConnected(String pid);

    /**
     * Marking a peer connected also clears connecting; setConnecting below leaves connected
     * unchanged.
     */
    @Query("UPDATE PeerInfo SET connected = 1, connecting = 0 WHERE pid = :pid")
    void setConnected(String pid);

    @Query("UPDATE PeerInfo SET connected = 0, connecting = 0 WHERE pid = :pid")
    void setDisconnected(String pid);

    @Query("UPDATE PeerInfo SET connecting = 1 WHERE pid = :pid")
    void setConnecting(String pid);

    @Query("UPDATE PeerInfo SET alias = :alias WHERE pid = :pid")
    void setAlias(String pid, String alias);

    @Query("UPDATE PeerInfo SET content = :content WHERE pid = :pid")
    void setContent(String pid, boolean content);

    @Query("UPDATE PeerInfo SET work = :work WHERE pid = :pid")
    void setWork(String pid, String work);

    /**
     * Stores the UUID as text; PeerInfo.getWorkUUID parses it back.
     */
    default void setWorkUUID(@NonNull String pid, @NonNull UUID work) {
        setWork(pid, work.toString());
    }

    /**
     * Deleting an unknown pid affects no rows.
     */
    @Query("DELETE FROM PeerInfo WHERE pid = :pid")
    void removePeer(String pid);
}
