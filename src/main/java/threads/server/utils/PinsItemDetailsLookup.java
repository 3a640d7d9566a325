/*
 * Tells the selection library which pin row, if any, lies under a touch. It finds the child view
 * at the event's coordinates and, when that view's holder is a PinViewHolder, returns the holder's
 * idx-keyed details. Otherwise it returns null, which means the touch hit no item.
 */
package threads.server.utils;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

public class PinsItemDetailsLookup extends ItemDetailsLookup<Long> {
    private final RecyclerView recyclerView;

    public PinsItemDetailsLookup(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Nullable
    @Override
    public ItemDetails<Long> getItemDetails(@NonNull MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder instanceof PinsAdapter.PinViewHolder) {
                return ((PinsAdapter.PinViewHolder) holder).getItemDetails();
            }
        }
        return null;
    }
}
