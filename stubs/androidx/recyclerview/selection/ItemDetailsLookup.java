// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves: the row under a touch.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ItemDetailsLookup<K> {

    @Nullable
    public abstract ItemDetails<K> getItemDetails(@NonNull MotionEvent e);

    /**
     * Unlike the library class, no getPosition needs implementing here.
     */
    public abstract static class ItemDetails<K> {

        @Nullable
        public abstract K getSelectionKey();
    }
}
