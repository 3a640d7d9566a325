// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves: maps rows to keys.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * No scope argument here, unlike the library's constructor.
 */
public abstract class ItemKeyProvider<K> {

    @Nullable
    public abstract K getKey(int position);

    public abstract int getPosition(@NonNull K key);
}
