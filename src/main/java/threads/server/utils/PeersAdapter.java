/*
 * Shows the stored peers as rows in a RecyclerView, one row per PeerInfo, and turns taps,
 * menu-button clicks and sideways swipes into calls on a PeerAdapterListener. Rows are keyed by
 * peer id. getPid and getPosition map between list positions and ids for a SelectionTracker, which
 * is set after construction. The bind step reads that tracker to draw each row as activated.
 * updateData replaces the whole list and redraws every row, so a position stays valid only until
 * the next update.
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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import threads.server.R;
import threads.server.core.peers.PeerInfo;

public class PeersAdapter extends RecyclerView.Adapter<PeersAdapter.PeerViewHolder> {
    private final Context context;
    private final PeerAdapterListener listener;
    private final List<PeerInfo> peers = new ArrayList<>();
    /**
     * Stays null until setSelectionTracker runs. Bind treats null as nothing selected.
     */
    private SelectionTracker<String> selectionTracker;

    public PeersAdapter(@NonNull Context context, @NonNull PeerAdapterListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSelectionTracker(@NonNull SelectionTracker<String> selectionTracker) {
        this.selectionTracker = selectionTracker;
    }

    public void updateData(@NonNull List<PeerInfo> peerInfos) {
        peers.clear();
        peers.addAll(peerInfos);
        notifyDataSetChanged();
    }

    /**
     * Selects every listed peer by its id. setSelectionTracker must have run first, because the
     * tracker is used here without a null check.
     */
    public void selectAllItems() {
        List<String> pids = new ArrayList<>();
        for (PeerInfo peer : peers) {
            pids.add(peer.getPid());
        }
        selectionTracker.setItemsSelected(pids, true);
    }

    String getPid(int position) {
        return peers.get(position).getPid();
    }

    /**
     * Linear search that returns the index of the first peer whose pid matches. It returns
     * NO_POSITION when none matches, for example after an update dropped that peer.
     */
    int getPosition(@NonNull String pid) {
        for (int i = 0; i < peers.size(); i++) {
            if (peers.get(i).getPid().equals(pid)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    // a swipe on a row forgets the peer
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Drag flags of 0 mean rows can't be moved, and a swipe either left or right counts.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder holder,
                                  @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int direction) {
                // Only reports the peer; the adapter removes nothing itself, so the row changes
                // only when updateData brings a new list.
                listener.onPeerDismissed(peers.get(holder.getBindingAdapterPosition()));
            }
        }).attachToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public PeerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PeerViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PeerViewHolder holder, int position) {
        PeerInfo peer = peers.get(position);
        holder.title.setText(peer.getAlias());
        // Connected takes precedence over connecting, and a peer that is neither shows as offline.
        holder.subtitle.setText(peer.isConnected() ? R.string.peer_connected :
                peer.isConnecting() ? R.string.peer_connecting : R.string.peer_offline);
        // Set on every bind because a recycled row would otherwise keep the activated look of the
        // peer it showed before.
        holder.itemView.setActivated(selectionTracker != null && selectionTracker.isSelected(peer.getPid()));
        // The lambdas capture the peer bound here, so a click reports the peer that the row showed
        // at its last bind.
        holder.itemView.setOnClickListener(view -> listener.onPeerClicked(peer));
        holder.menu.setOnClickListener(view -> listener.onPeerMenu(peer, view));
    }

    @Override
    public int getItemCount() {
        return peers.size();
    }

    public interface PeerAdapterListener {
        void onPeerClicked(@NonNull PeerInfo peerInfo);

        void onPeerDismissed(@NonNull PeerInfo peerInfo);

        void onPeerMenu(@NonNull PeerInfo peerInfo, @NonNull View view);
    }

    public class PeerViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageButton menu;

        PeerViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            menu = view.findViewById(R.id.menu);
        }

        /**
         * Gives the selection library the row's details on a touch. The key is read when asked,
         * from the row's current adapter position, not fixed at bind time.
         */
        ItemDetailsLookup.ItemDetails<String> getItemDetails() {
            return new ItemDetailsLookup.ItemDetails<String>() {
                @Override
                public String getSelectionKey() {
                    return getPid(getBindingAdapterPosition());
                }
            };
        }
    }
}
