/*
 * Room DAO for PinItem rows. Reads are filtered by host peer ID, and writes address rows by idx.
 */
package threads.server.core.threads;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PinStore {

    @Insert
    long insertPin(PinItem pin);

    /**
     * Returns null when no row has this idx.
     */
    @Query("SELECT * FROM PinItem WHERE idx = :idx")
    PinItem getPin(long idx);

    @Query("SELECT * FROM PinItem WHERE host = :host")
    List<PinItem> getPins(String host);

    @Query("SELECT * FROM PinItem WHERE host = :host")
    LiveData<List<PinItem>> getLivePins(String host);

    @Query("UPDATE PinItem SET name = :name WHERE idx = :idx")
    void setName(long idx, String name);

    /**
     * Only the flag changes; the name and content columns stay.
     */
    @Query("UPDATE PinItem SET pinned = 0 WHERE idx = :idx")
    void setUnpinned(long idx);

    /**
     * Takes any number of indexes; an empty array matches no rows.
     */
    @Query("DELETE FROM PinItem WHERE idx IN (:idxs)")
    void deletePins(long... idxs);
}
