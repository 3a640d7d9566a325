/*
 * Lists pins as rows in a RecyclerView, with the pin's name as title and its content hash as
 * subtitle, and passes menu-button clicks to a PinItemListener. Rows are keyed by the pin's long
 * idx. getIdx and getPosition map between positions and keys for a SelectionTracker, which is set
 * after construction and read at bind time to draw selected rows as activated. updateData swaps
 * the whole list and redraws every row.
 */
package threads.server.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import threads.server.R;
import threads.server.core.threads.PinItem;

public class PinsAdapter extends RecyclerView.Adapter<PinsAdapter.PinViewHolder> {
    private final Context context;
    private final PinItemListener listener;
    private final List<PinItem> pins = new ArrayList<>();
    private SelectionTracker<Long> selectionTracker;

    public PinsAdapter(@NonNull Context context, @NonNull PinItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSelectionTracker(@NonNull SelectionTracker<Long> selectionTracker) {
        this.selectionTracker = selectionTracker;
    }

    public void updateData(@NonNull List<PinItem> pinItems) {
        pins.clear();
        pins.addAll(pinItems);
        notifyDataSetChanged();
    }

    /**
     * Selects every listed pin by idx. setSelectionTracker must have been called before this.
     */
    public void selectAll() {
        List<Long> idxs = new ArrayList<>();
        for (PinItem pin : pins) {
            idxs.add(pin.getIdx());
        }
        selectionTracker.setItemsSelected(idxs, true);
    }

    long getIdx(int position) {
        return pins.get(position).getIdx();
    }

    /**
     * Compares primitive longs, so a boxed key passed by the key provider matches by value.
     * Returns NO_POSITION when no pin has that idx.
     */
    int getPosition(long idx) {
        for (int i = 0; i < pins.size(); i++) {
            if (pins.get(i).getIdx() == idx) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @NonNull
    @Override
    public PinViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PinViewHolder(LayoutInflater.from(context).inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PinViewHolder holder, int position) {
        PinItem pin = pins.get(position);
        holder.title.setText(pin.getName());
        // A pin without content shows an empty subtitle instead of a hash.
        holder.subtitle.setText(pin.getContent() == null ? "" : pin.getContent().getHash());
        // Set on every bind so a recycled row doesn't keep another pin's selected look.
        holder.itemView.setActivated(selectionTracker != null && selectionTracker.isSelected(pin.getIdx()));
        // Bind sets no click listener on the row itself, unlike the peers list. A tap on the row
        // reaches only the selection library.
        holder.menu.setOnClickListener(view -> listener.showPopupMenu(pin, view));
    }

    @Override
    public int getItemCount() {
        return pins.size();
    }

    public interface PinItemListener {
        void showPopupMenu(PinItem pinItem, View view);
    }

    public class PinViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageButton menu;

        PinViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            menu = view.findViewById(R.id.menu);
        }

        ItemDetailsLookup.ItemDetails<Long> getItemDetails() {
            return new ItemDetailsLookup.ItemDetails<Long>() {
                @Override
                public Long getSelectionKey() {
                    // The key comes from the row's current position each time the library asks.
                    return getIdx(getBindingAdapterPosition());
                }
            };
        }
    }
}
