/*
 * Lets the selection library turn pin positions into idx keys and back by delegating both ways to
 * PinsAdapter. An unknown key maps to NO_POSITION.
 */
package threads.server.utils;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemKeyProvider;

public class PinsItemKeyProvider extends ItemKeyProvider<Long> {
    private final PinsAdapter adapter;

    public PinsItemKeyProvider(@NonNull PinsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Long getKey(int position) {
        return adapter.getIdx(position);
    }

    @Override
    public int getPosition(@NonNull Long key) {
        return adapter.getPosition(key);
    }
}
