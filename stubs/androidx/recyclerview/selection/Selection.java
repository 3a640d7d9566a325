// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves: the selected keys.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lacks the library's contains and isEmpty; it offers only size and iteration.
 */
public class Selection<K> implements Iterable<K> {
    final Set<K> keys = new LinkedHashSet<>();

    public int size() {
        return keys.size();
    }

    @NonNull
    @Override
    public Iterator<K> iterator() {
        return keys.iterator();
    }
}
