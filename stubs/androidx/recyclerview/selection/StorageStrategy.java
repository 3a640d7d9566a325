// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves: writes keys to a Bundle.
package androidx.recyclerview.selection;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class StorageStrategy<K> {

    @NonNull
    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
            @Override
            void write(Bundle state, String name, Collection<String> keys) {
                state.putStringArrayList(name, new ArrayList<>(keys));
            }

            @Override
            List<String> read(Bundle state, String name) {
                return state.getStringArrayList(name);
            }
        };
    }

    @NonNull
    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<Long>() {
            @Override
            void write(Bundle state, String name, Collection<Long> keys) {
                long[] values = new long[keys.size()];
                int i = 0;
                for (Long key : keys) {
                    values[i++] = key;
                }
                state.putLongArray(name, values);
            }

            @Override
            List<Long> read(Bundle state, String name) {
                long[] values = state.getLongArray(name);
                if (values == null) {
                    return null;
                }
                List<Long> keys = new ArrayList<>();
                for (long value : values) {
                    keys.add(value);
                }
                return keys;
            }
        };
    }

    /**
     * The library's strategies turn a Selection into their own Bundle and back through asBundle
     * and asSelection. Here the keys go straight into the caller's Bundle under the given name.
     */
    abstract void write(Bundle state, String name, Collection<K> keys);

    abstract List<K> read(Bundle state, String name);
}
