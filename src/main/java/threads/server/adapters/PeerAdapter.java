/*
 * Adapter for a RecyclerView that shows peer IDs as rows, each with a title and a menu view.
 * updateData replaces the whole list. A click on a row's menu hands that row's pid and the clicked
 * view to the listener, which builds the popup.
 */
package threads.server.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import threads.server.R;

// the swarm's rows: one peer ID each
public class PeerAdapter extends RecyclerView.Adapter<PeerAdapter.ViewHolder> {
    private final PeerAdapterListener listener;
    private final List<String> pids = new ArrayList<>();

    public PeerAdapter(@NonNull PeerAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * do not affect the rows. With no diffing, every row is redrawn.
     */
    public void updateData(@NonNull List<String> peers) {
        pids.clear();
        pids.addAll(peers);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String pid = pids.get(position);
        holder.title.setText(pid);
        // Holders are recycled, so the click listener is set again on every bind, capturing the
        // pid of the row currently bound.
        holder.menu.setOnClickListener(view -> listener.showPopupMenu(pid, view));
    }

    @Override
    public int getItemCount() {
        return pids.size();
    }

    public interface PeerAdapterListener {
        void showPopupMenu(@NonNull String pid, @NonNull View view);
    }

    /**
     * Caches the title and menu views, looked up once when a row is inflated.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View menu;

        ViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.title);
            menu = view.findViewById(R.id.menu);
        }
    }
}
