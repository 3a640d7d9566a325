/*
 * Finds the peer row under a touch for the selection library by mapping the child view at the
 * event's coordinates to its holder. Only a PeerViewHolder yields details, keyed by peer id. A
 * touch on empty space or on any other kind of row returns null and selects nothing.
 */
package threads.server.utils;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerSelectionHelper extends ItemDetailsLookup<String> {
    private final RecyclerView recyclerView;

    public RecyclerSelectionHelper(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Nullable
    @Override
    public ItemDetails<String> getItemDetails(@NonNull MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder instanceof PeersAdapter.PeerViewHolder) {
                return ((PeersAdapter.PeerViewHolder) holder).getItemDetails();
            }
        }
        return null;
    }
}
