/*
 * Room row for one pinned file. It holds an auto-assigned index, the host peer ID it belongs to, a
 * display name, the content id stored as embedded columns, a pinned flag, the creation time in
 * milliseconds and an optional work id.
 */
package threads.server.core.threads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.UUID;

import threads.server.node.Cid;

@Entity
public class PinItem {
    /**
     * Rows are inserted with idx 0, which Room treats as unset, so SQLite assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    final long idx;
    @NonNull
    final String host;
    @NonNull
    final String name;
    /**
     * Embedded, so Cid's hash field becomes a column of this table; when that column is null, Room
     * leaves content null.
     */
    @Nullable
    @Embedded
    final Cid content;
    final boolean pinned;
    /**
     * PinManager sets this from System.currentTimeMillis() when the file is pinned.
     */
    final long timestamp;
    @Nullable
    final String work;

    public PinItem(long idx, @NonNull String host, @NonNull String name, @Nullable Cid content,
                   boolean pinned, long timestamp, @Nullable String work) {
        this.idx = idx;
        this.host = host;
        this.name = name;
        this.content = content;
        this.pinned = pinned;
        this.timestamp = timestamp;
        this.work = work;
    }

    public long getIdx() {
        return idx;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Nullable
    public Cid getContent() {
        return content;
    }

    // true while its content is pinned on the node
    public boolean hasIpfsLink() {
        return pinned;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Nullable
    public UUID getWorkUUID() {
        // Parsed from the stored text; text not in UUID form makes this throw
        // IllegalArgumentException.
        return work == null ? null : UUID.fromString(work);
    }
}
