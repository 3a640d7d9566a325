/*
 * Room row for one known peer, keyed by peer ID. It holds an alias, the connected and connecting
 * flags, a content flag, and the id of its WorkManager job as text. Room builds rows through the
 * constructor, whose parameter names match the fields.
 */
package threads.server.core.peers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.UUID;

@Entity
public class PeerInfo {
    @PrimaryKey
    @NonNull
    final String pid;
    @NonNull
    final String alias;
    /**
     * connected and connecting are changed together by PeerStore's setConnected and
     * setDisconnected, which both clear connecting.
     */
    final boolean connected;
    final boolean connecting;
    final boolean content;
    @Nullable
    final String work;

    public PeerInfo(@NonNull String pid, @NonNull String alias, boolean connected, boolean connecting,
                    boolean content, @Nullable String work) {
        this.pid = pid;
        this.alias = alias;
        this.connected = connected;
        this.connecting = connecting;
        this.content = content;
        this.work = work;
    }

    @NonNull
    public String getPid() {
        return pid;
    }

    @NonNull
    public String getAlias() {
        return alias;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean hasContent() {
        return content;
    }

    @Nullable
    public UUID getWorkUUID() {
        // The stored text is parsed back into a UUID; text that is not in UUID form makes this
        // throw IllegalArgumentException.
        return work == null ? null : UUID.fromString(work);
    }
}
