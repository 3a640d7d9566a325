/*
 * Immutable holder for a content hash string, as produced and consumed by NodeManager.
 */
package threads.server.node;

import androidx.annotation.NonNull;

public class Cid {
    @NonNull
    private final String hash;

    public Cid(@NonNull String hash) {
        this.hash = hash;
    }

    @NonNull
    public String getHash() {
        return hash;
    }
}
