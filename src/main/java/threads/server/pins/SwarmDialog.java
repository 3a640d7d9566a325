/*
 * Shows the node's swarm peer IDs in a bottom sheet, using a list read from NodeManager when the
 * dialog is built. Each row opens a popup menu whose items either show a peer-access dialog or an
 * add-peer dialog. The back button, the row popup and the menu items all share one timestamp, so a
 * tap within 500 ms of the last accepted one is ignored. The context field is only set between
 * onAttach and onDetach.
 */
package threads.server.pins;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import logging.LogUtils;

import java.util.List;
import java.util.Objects;

import lite.Peer;

import threads.server.R;
import threads.server.adapters.PeerAdapter;
import threads.server.core.events.EventBus;
import threads.server.node.NodeManager;
import threads.server.services.PeerAccess;

public class SwarmDialog extends BottomSheetDialogFragment implements PeerAdapter.PeerAdapterListener {
    public static final String TAG = SwarmDialog.class.getSimpleName();
    private Context context;
    /**
     * Elapsed-realtime millis of the last accepted tap, shared by every throttled handler.
     */
    private long mLastClickTime = 0;

    /**
     * Checks the PID before opening AddPeerDialog; an invalid PID or the host's own PID only posts
     * a message through the EventBus.
     */
    private void addPeer(@NonNull String pid) {
        try {

            if (!NodeManager.getInstance(context).isValidPID(pid)) {
                EventBus.getInstance(context).postMessage(
                        getString(R.string.pid_not_valid));
                return;
            }

            String hostId = NodeManager.getHostPid(context);
            if (pid.equals(hostId)) {
                EventBus.getInstance(context).postMessage(
                        getString(R.string.same_pid_like_host));
                return;
            }

            // Stays null for an unknown peer, so AddPeerDialog then gets only the PID.
            String address = null;
            Peer peer = NodeManager.getInstance(context).getPeer(pid);
            if (peer != null) {
                address = peer.getAddress();
            }
            // relayed addresses are not passed on
            if (address != null) {
                if (address.contains("p2p-circuit")) {
                    address = null;
                }
            }

            AddPeerDialog dialog = AddPeerDialog.newInstance(pid, address);
            dialog.show(getParentFragmentManager(), AddPeerDialog.TAG);

        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        } finally {
            // Runs on the early returns too, so the sheet closes even after a rejected PID.
            dismiss();
        }
    }

    /**
     * Unlike addPeer, the address defaults to an empty string and relayed addresses are kept.
     */
    private void showPeerInfo(@NonNull String pid) {
        try {
            String address = "";
            Peer peer = NodeManager.getInstance(context).getPeer(pid);
            if (peer != null) {
                address = peer.getAddress();
            }

            PeerAccessDialog dialog = PeerAccessDialog.newInstance(PeerAccess.create(context, pid),
                    pid,
                    getString(R.string.peer_access, pid), address);

            dialog.show(getParentFragmentManager(), PeerAccessDialog.TAG);
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        } finally {
            dismiss();
        }

    }

    /**
     * Returning true consumes handled and throttled clicks; false leaves unknown items to the
     * menu.
     */
    private boolean onPopupItemSelected(@NonNull String pid, @NonNull MenuItem item) {
        // ignore clicks that follow the previous one within 500 ms
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 500) {
            return true;
        }
        // Stamped before acting, so a second tap within 500 ms is dropped.
        mLastClickTime = SystemClock.elapsedRealtime();
        if (item.getItemId() == R.id.popup_info) {
            showPeerInfo(pid);
            return true;
        } else if (item.getItemId() == R.id.popup_add) {
            addPeer(pid);
            return true;
        }

        return false;

    }


    private void onBackClicked(View view) {
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 500) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        dismiss();
    }

    public static SwarmDialog newInstance() {
        return new SwarmDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * Called by PeerAdapter for a row. Because it stamps the shared time, a menu item tapped 300
     * ms after the popup opened is consumed and does nothing; only taps at 500 ms or later act.
     */
    @Override
    public void showPopupMenu(@NonNull String pid, @NonNull View view) {

        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 500) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {

            // Uses the attached context, which is null after onDetach.
            PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.inflate(R.menu.popup_swarm_menu);
            popupMenu.setOnMenuItemClickListener(item -> onPopupItemSelected(pid, item));
            popupMenu.show();

        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.swarm_view);

        Toolbar toolbar = dialog.findViewById(R.id.toolbar);
        // Fails fast if the swarm_view layout has no toolbar.
        Objects.requireNonNull(toolbar);
        toolbar.setTitle(R.string.swarm);
        toolbar.setNavigationIcon(R.drawable.arrow_left);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        // Expands the sheet once shown so the list opens at full height instead of the peek
        // height.
        dialog.setOnShowListener(dlg -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) dlg).findViewById(
                    R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        RecyclerView mRecyclerView = dialog.findViewById(R.id.recycler_peers);
        Objects.requireNonNull(mRecyclerView);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        PeerAdapter swarmAdapter = new PeerAdapter(this);
        mRecyclerView.setAdapter(swarmAdapter);

        // Read once here; this class never calls updateData again, so the list is not refreshed
        // while shown.
        List<String> peers = NodeManager.getInstance(context).getSwarmPeers();

        // A failure while filling the adapter is logged, and the dialog is still returned.
        try {
            swarmAdapter.updateData(peers);
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }


        Window window = dialog.getWindow();
        if (window != null) {
            window.getAttributes().windowAnimations = R.style.DialogAnimationFullscreen;
        }

        return dialog;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

}
