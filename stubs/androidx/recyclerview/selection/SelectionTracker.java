// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves. A long press on a
// row selects it; while a selection exists a tap toggles the row under it and is not passed on to the row.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library, where SelectionTracker is abstract and its Builder returns an internal
 * implementation, this class is concrete, and its Builder takes no further options.
 */
public class SelectionTracker<K> {
    private final String id;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final StorageStrategy<K> storage;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();
    private boolean handled;

    private SelectionTracker(String id, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                             ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
        this.id = id;
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.storage = storage;
        GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(@NonNull MotionEvent e) {
                        K key = keyUnder(detailsLookup, e);
                        if (key != null) {
                            setItemsSelected(Collections.singleton(key), true);
                            handled = true;
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(@NonNull MotionEvent e) {
                        K key = keyUnder(detailsLookup, e);
                        if (key != null && hasSelection()) {
                            setItemsSelected(Collections.singleton(key), !isSelected(key));
                            handled = true;
                        }
                        return handled;
                    }
                });
        // a gesture that selected is taken from the row, so that it is no click there; others scroll as usual
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    handled = false;
                }
                detector.onTouchEvent(e);
                return handled;
            }
        });
    }

    private static <K> K keyUnder(ItemDetailsLookup<K> detailsLookup, MotionEvent e) {
        ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
        return details == null ? null : details.getSelectionKey();
    }

    // redraws the rows of the given keys, then tells each observer
    private void changed(Iterable<K> keys, boolean restored) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        for (K key : keys) {
            int position = keyProvider.getPosition(key);
            if (adapter != null && position != RecyclerView.NO_POSITION) {
                // The library passes a selection-changed payload to notifyItemChanged. This plain
                // call gives onBindViewHolder an empty payload list, so the row is rebound in
                // full.
                adapter.notifyItemChanged(position);
            }
        }
        // Observers here get no per-key onItemStateChanged call, unlike the library; they get only
        // these whole-selection calls.
        for (SelectionObserver<K> observer : observers) {
            if (restored) {
                observer.onSelectionRestored();
            } else {
                observer.onSelectionChanged();
            }
        }
    }

    public boolean hasSelection() {
        return selection.size() > 0;
    }

    @NonNull
    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(@NonNull K key) {
        return selection.keys.contains(key);
    }

    public boolean setItemsSelected(@NonNull Iterable<K> keys, boolean selected) {
        List<K> changed = new ArrayList<>();
        for (K key : keys) {
            if (selected ? selection.keys.add(key) : selection.keys.remove(key)) {
                changed.add(key);
            }
        }
        if (!changed.isEmpty()) {
            changed(changed, false);
        }
        return !changed.isEmpty();
    }

    public boolean clearSelection() {
        return setItemsSelected(new ArrayList<>(selection.keys), false);
    }

    public void addObserver(@NonNull SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public void onSaveInstanceState(@NonNull Bundle state) {
        storage.write(state, id, selection.keys);
    }

    public void onRestoreInstanceState(@NonNull Bundle state) {
        List<K> keys = storage.read(state, id);
        if (keys != null && !keys.isEmpty()) {
            selection.keys.addAll(keys);
            changed(keys, true);
        }
    }

    public abstract static class SelectionObserver<K> {

        public void onSelectionChanged() {
        }

        public void onSelectionRestored() {
        }
    }

    public static final class Builder<K> {
        private final String id;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;

        public Builder(@NonNull String id, @NonNull RecyclerView recyclerView,
                       @NonNull ItemKeyProvider<K> keyProvider, @NonNull ItemDetailsLookup<K> detailsLookup,
                       @NonNull StorageStrategy<K> storage) {
            this.id = id;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        @NonNull
        public SelectionTracker<K> build() {
            return new SelectionTracker<>(id, recyclerView, keyProvider, detailsLookup, storage);
        }
    }
}
