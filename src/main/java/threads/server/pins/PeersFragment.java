/*
 * Shows the stored peers in a selectable list and lets the user connect, delete, rename, share,
 * inspect or open them through a popup menu, the options menu, swipe-to-refresh and a multi-select
 * action mode. Peer rows come from a fragment-scoped view model whose LiveData feeds the adapter,
 * while a background loop started in onAttach and stopped in onDetach keeps each peer's stored
 * connected flag in line with the node's live connections. Every connect path builds one
 * UserConnectWorker request per peer, records its id in the peer store (marking the peer as
 * connecting when the device is online) and enqueues it with WorkManager. All user handlers share
 * one 500 ms click debounce timestamp.
 */
package threads.server.pins;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.selection.Selection;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;

import logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lite.Peer;

import threads.server.MainActivity;
import threads.server.R;
import threads.server.core.events.EventBus;
import threads.server.core.peers.PeerInfo;
import threads.server.core.peers.PeerStore;
import threads.server.core.peers.PeersViewModel;
import threads.server.node.NodeManager;
import threads.server.services.PeerAccess;
import threads.server.services.PeerService;
import threads.server.utils.ConnectivityChecker;
import threads.server.utils.PeerKeyProvider;
import threads.server.utils.PeersAdapter;
import threads.server.utils.RecyclerSelectionHelper;
import threads.server.work.UserConnectWorker;

/**
 * The host activity must implement FragmentCallbacks and, for the action mode, be an
 * AppCompatActivity, since onAttach and the selection observer cast it to both.
 */
public class PeersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PeersAdapter.PeerAdapterListener {

    private static final String TAG = PeersFragment.class.getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach; read by the poll loop on a worker thread, so an
     * atomic is used to make the change visible there.
     */
    private final AtomicBoolean polling = new AtomicBoolean(false);
    /**
     * A new single-thread executor is created on each attach; onDetach shuts it down.
     */
    private ExecutorService pollExecutor;
    /**
     * Both activity and context are assigned in onAttach and nulled in onDetach, so handlers and
     * worker tasks that use them rely on the fragment being attached.
     */
    private FragmentActivity activity;
    private Context context;
    private PeersAdapter peersAdapter;
    private FragmentCallbacks callbacks;
    private SelectionTracker<String> selectionTracker;
    /**
     * Non-null while the contextual action bar is shown; reset to null in onDestroyActionMode so
     * the next selection starts a fresh mode.
     */
    private ActionMode actionMode;
    /**
     * Used to post adapter refreshes to the UI thread after the action mode starts or ends.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Shared by every handler, so a tap is dropped if any other handled tap came less than 500 ms
     * before it. For example, a popup item tapped at 1200 ms after a row click handled at 900 ms
     * is ignored, because 300 is less than 500.
     */
    private long mLastClickTime = 0;

    /**
     * Returns true for each known item id and also for a debounced click, so the popup always
     * consumes it; only an unknown id returns false.
     */
    private boolean onPopupItemClick(@NonNull PeerInfo peerInfo, @NonNull MenuItem menuItem) {

        // ignore clicks that follow the previous one within 500 ms
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return true;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        if (menuItem.getItemId() == R.id.popup_connect) {
            // When offline, only a message is posted; the connect work is still enqueued below.
            if (!ConnectivityChecker.isConnected(context)) {
                EventBus.getInstance(context).postMessage(getString(R.string.offline_mode));
            }
            connectPeer(peerInfo);
            return true;
        } else if (menuItem.getItemId() == R.id.popup_delete) {
            deletePeer(peerInfo.getPid());
            return true;
        } else if (menuItem.getItemId() == R.id.popup_info) {
            showPeerInfo(peerInfo);
            return true;
        } else if (menuItem.getItemId() == R.id.popup_share) {
            sharePeer(peerInfo);
            return true;
        } else if (menuItem.getItemId() == R.id.popup_rename) {
            renamePeer(peerInfo.getPid());
            return true;
        } else if (menuItem.getItemId() == R.id.popup_view) {
            openPeerSite(peerInfo.getPid());
            return true;
        }
        return false;
    }


    /**
     * Runs on a one-shot executor thread from onRefresh. Each stored peer gets its own request,
     * whose id is saved so a later dismiss can cancel it, and all requests are enqueued in a
     * single call. The connecting flag is set only while the device is online.
     */
    private void connectAllPeers() {

        PeerStore peerStore = PeerStore.getInstance(context);
        List<PeerInfo> peers = peerStore.getPeers();
        List<WorkRequest> workRequests = new ArrayList<>();
        for (PeerInfo entry : peers) {
            if (ConnectivityChecker.isConnected(context)) {
                peerStore.setConnecting(entry.getPid());
            }
            WorkRequest workRequest = UserConnectWorker.getWork(entry.getPid());
            peerStore.setWorkUUID(entry.getPid(), workRequest.getId());
            workRequests.add(workRequest);

        }
        WorkManager.getInstance(context).enqueue(workRequests);
    }

    /**
     * A null list is ignored, and adapter errors are logged rather than thrown into the LiveData
     * dispatch.
     */
    private void onPeersChanged(@Nullable List<PeerInfo> peerInfos) {
        if (peerInfos != null) {
            try {
                peersAdapter.updateData(peerInfos);
            } catch (Throwable e) {
                LogUtils.error(TAG, e);
            }
        }
    }

    // updates the connection states every second while the fragment is attached
    @WorkerThread
    private void pollPeers() {
        try {
            // The loop ends at its next check once polling is false. The shutdownNow in onDetach
            // also interrupts the sleep, and the resulting InterruptedException is caught below,
            // which ends the task.
            while (polling.get()) {
                updatePeerStates(context);
                Thread.sleep(1000);
            }
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    private void startPolling() {
        pollExecutor = Executors.newSingleThreadExecutor();
        pollExecutor.submit(this::pollPeers);
    }

    /**
     * For each stored pid, compares the node's live connection with the stored flag and writes
     * only when they differ. For example, node connected and store disconnected gives
     * setConnected, while matching values write nothing. Errors are caught per peer, so one
     * failing pid does not stop the rest.
     */
    @WorkerThread
    private static void updatePeerStates(@NonNull Context context) {

        try {
            PeerStore peerStore = PeerStore.getInstance(context);
            NodeManager service = NodeManager.getInstance(context);
            List<String> entries = peerStore.getPeerPids();
            for (String peer : entries) {
                try {
                    boolean isAlive = service.isConnected(peer);
                    boolean isActive = peerStore.isConnected(peer);
                    if (isActive != isAlive) {
                        if (isAlive) {
                            peerStore.setConnected(peer);
                        } else {
                            peerStore.setDisconnected(peer);
                        }
                    }
                } catch (Throwable e) {
                    LogUtils.error(TAG, e);
                }
            }

        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_peers_fragment, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.peers_view, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
        callbacks = null;
        activity = null;
        polling.set(false);
        // Interrupts the sleeping poll thread; it relies on onAttach having created pollExecutor.
        pollExecutor.shutdownNow();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Opens the detail dialog for this node's own pid; requireNonNull throws if the node has
        // no host pid yet.
        if (itemId == R.id.action_id) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return true;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            String pid = NodeManager.getHostPid(context);
            Objects.requireNonNull(pid);
            PeerDetailDialog.newInstance(PeerAccess.create(context, pid)).show(getChildFragmentManager(),
                    PeerDetailDialog.TAG);
            return true;
        } else if (itemId == R.id.action_select_all) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return true;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            peersAdapter.selectAllItems();
            return true;

        } else if (itemId == R.id.action_swarm) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return true;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            SwarmDialog.newInstance().show(getChildFragmentManager(), SwarmDialog.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the selected pids so that onViewCreated can restore them after recreation.
        selectionTracker.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        RecyclerView peersView = view.findViewById(R.id.recycler_users);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        peersView.setLayoutManager(new LinearLayoutManager(getContext()));


        // The adapter takes the context set in onAttach, so onAttach must run before the view is
        // created.
        peersAdapter = new PeersAdapter(context, this);
        peersView.setAdapter(peersAdapter);

        // Scrolling down disables the host's swipe refresh and scrolling up enables it again. This
        // is skipped while a selection exists, because the action mode keeps refresh disabled, and
        // dy of zero changes nothing.
        peersView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean selection = selectionTracker.hasSelection();


                if (dy > 0 && !selection) {
                    callbacks.setRefreshEnabled(false);
                } else if (dy < 0 && !selection) {
                    callbacks.setRefreshEnabled(true);
                }

            }
        });


        // Selection keys are peer pids supplied by PeerKeyProvider; string storage lets the
        // tracker write them into the saved-state bundle.
        selectionTracker = new SelectionTracker.Builder<>(
                "user-selection",
                peersView,
                new PeerKeyProvider(peersAdapter),
                new RecyclerSelectionHelper(peersView),
                StorageStrategy.createStringStorage()).build();
        // Starts the action mode when the first row is selected and finishes it when the selection
        // empties. The title shows the count, so three selected rows give the title "3".
        selectionTracker.addObserver(new SelectionTracker.SelectionObserver<String>() {

            @Override
            public void onSelectionChanged() {

                if (!selectionTracker.hasSelection()) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                } else {
                    if (actionMode == null) {
                        // startSupportActionMode calls onCreateActionMode on the returned callback
                        // before this assignment completes.
                        actionMode = ((AppCompatActivity) activity).startSupportActionMode(createActionModeCallback());
                    }
                }
                if (actionMode != null) {
                    actionMode.setTitle("" + selectionTracker.getSelection().size());
                }
                super.onSelectionChanged();
            }


            @Override
            public void onSelectionRestored() {
                if (!selectionTracker.hasSelection()) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                } else {
                    if (actionMode == null) {
                        actionMode = ((AppCompatActivity) activity).startSupportActionMode(createActionModeCallback());
                    }
                }
                if (actionMode != null) {
                    actionMode.setTitle("" + selectionTracker.getSelection().size());
                }
                super.onSelectionRestored();
            }
        });

        // The adapter needs the tracker to render each row's selected state.
        peersAdapter.setSelectionTracker(selectionTracker);

        // Restores the selection saved in onSaveInstanceState; null on a first creation, when there
        // is nothing to restore.
        if (savedInstanceState != null) {
            selectionTracker.onRestoreInstanceState(savedInstanceState);
        }

        // Scoped to this fragment and observed with the view lifecycle owner, so the observer is
        // removed when the view is destroyed and added again on the next onViewCreated.
        PeersViewModel peersViewModel = new ViewModelProvider(this).get(PeersViewModel.class);


        peersViewModel.getPeers().observe(getViewLifecycleOwner(),
                this::onPeersChanged);


    }


    /**
     * The spinner is cleared in finally right after the task is submitted, so it does not wait for
     * any connection to finish.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);

        try {
            if (!ConnectivityChecker.isConnected(context)) {
                EventBus.getInstance(context).postMessage(getString(R.string.offline_mode));
            }
            // A one-shot executor; shutdown lets the submitted task finish and then releases the
            // thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(this::connectAllPeers);
            executor.shutdown();

        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        } finally {
            swipeRefresh.setRefreshing(false);
        }

    }

    /**
     * While a selection exists, taps are left to the selection tracker. Otherwise any leftover
     * action mode is finished and the peer's site is opened, but only when the peer has content.
     */
    @Override
    public void onPeerClicked(@NonNull PeerInfo peerInfo) {

        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        try {
            if (!selectionTracker.hasSelection()) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                if (peerInfo.hasContent()) {
                    openPeerSite(peerInfo.getPid());
                }
            }
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    /**
     * Removes the peer from the store on a background thread and cancels its pending connect work
     * by the id recorded at enqueue time; a null id means no work was recorded.
     */
    @Override
    public void onPeerDismissed(@NonNull PeerInfo peerInfo) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> forgetPeer(peerInfo));
        executor.shutdown();

        UUID uuid = peerInfo.getWorkUUID();
        if (uuid != null) {
            WorkManager.getInstance(context).cancelWorkById(uuid);
        }
    }

    /**
     * Connect is shown only for peers that are not connected, and View only for peers with
     * content.
     */
    @Override
    public void onPeerMenu(@NonNull PeerInfo peerInfo, @NonNull View view) {

        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        try {
            boolean isConnected = peerInfo.isConnected();

            PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.inflate(R.menu.popup_peers_menu);
            popupMenu.getMenu().findItem(R.id.popup_connect).setVisible(!isConnected);
            popupMenu.getMenu().findItem(R.id.popup_share).setVisible(true);
            popupMenu.getMenu().findItem(R.id.popup_view).setVisible(peerInfo.hasContent());
            popupMenu.setOnMenuItemClickListener((menuItem) -> onPopupItemClick(peerInfo, menuItem));

            popupMenu.show();

        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    /**
     * Goes through PeerService, whereas a swipe dismiss removes the peer from the store directly
     * in forgetPeer.
     */
    private void deletePeer(@NonNull String pid) {
        PeerService.deletePeers(context, pid);
    }


    /**
     * The address stays empty when the node returns no Peer for the pid; any error is logged and
     * no dialog is shown.
     */
    private void showPeerInfo(@NonNull PeerInfo peerInfo) {
        try {
            String pid = peerInfo.getPid();
            Peer peer = NodeManager.getInstance(context).getPeer(pid);
            String address = "";
            if (peer != null) {
                address = peer.getAddress();
            }

            String title = getString(R.string.peer_access,
                    peerInfo.getAlias());
            PeerAccessDialog dialog = PeerAccessDialog.newInstance(
                    PeerAccess.create(context, pid), pid, title, address);
            dialog.show(getChildFragmentManager(), PeerAccessDialog.TAG);
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    private void renamePeer(@NonNull String pid) {
        try {
            String title = getString(R.string.peer_rename_title);
            RenameDialog dialog = RenameDialog.newInstance(pid, title);
            dialog.show(getChildFragmentManager(), RenameDialog.TAG);
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    /**
     * Shares the pid as plain text, with the alias as subject and title. If no activity can start
     * the chooser, a message is posted instead.
     */
    private void sharePeer(@NonNull PeerInfo peerInfo) {

        try {
            ComponentName[] names = {new ComponentName(context.getApplicationContext(),
                    MainActivity.class)};


            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, peerInfo.getPid());
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, peerInfo.getAlias());
            intent.putExtra(Intent.EXTRA_TITLE, peerInfo.getAlias());

            Intent chooser = Intent.createChooser(intent, getText(R.string.share));

            // keep this app out of the chooser
            chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, names);


            // NEW_TASK starts the chooser in its own task, and CLEAR_TOP removes activities above
            // it if it is already running.
            chooser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(chooser);

        } catch (Throwable e) {
            EventBus.getInstance(context).postMessage(getString(R.string.no_activity_found_to_handle_uri));
        }

    }

    private void openPeerSite(@NonNull String pid) {
        try {
            String peerLink = "ipns://" + NodeManager.getInstance(context).getIpnsName(pid);
            callbacks.openUri(Uri.parse(peerLink));
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }


    /**
     * The work is enqueued on the calling thread, while the store updates for the connecting flag
     * and work id run on a background thread, so they may complete after the worker has started.
     */
    private void connectPeer(@NonNull PeerInfo peerInfo) {

        OneTimeWorkRequest workRequest = UserConnectWorker.getWork(peerInfo.getPid());

        WorkManager.getInstance(context).enqueue(workRequest);


        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> connectPeerWorker(peerInfo, workRequest));
        executor.shutdown();
    }

    /**
     * The store instance is looked up on the calling thread and passed to the worker task.
     */
    private void connectPeers(@NonNull String... peers) {


        PeerStore peerStore = PeerStore.getInstance(context);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> connectPeersWorker(peers, peerStore));
        executor.shutdown();
    }

    /**
     * Copies the selected pids into an array in the selection's iteration order.
     */
    @NonNull
    private String[] toStringArray(@NonNull Selection<String> items) {
        String[] pids = new String[items.size()];
        int i = 0;
        for (String item : items) {
            pids[i] = item;
            i++;
        }
        return pids;
    }

    @NonNull
    private ActionMode.Callback createActionModeCallback() {

        return new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                // Inflate a menu resource providing context menu items
                MenuInflater inflater = mode.getMenuInflater();

                inflater.inflate(R.menu.menu_users_action_mode, menu);


                // Swipe refresh stays disabled for as long as the action mode is shown.
                callbacks.setRefreshEnabled(false);


                // Posted so that all rows rebind after the mode has been created.
                mainHandler.post(this::refreshAdapter);

                return true;
            }


            private void refreshAdapter() {

                peersAdapter.notifyDataSetChanged();
            }

            private void refreshAdapterDeferred() {
                peersAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {


                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, @NonNull final MenuItem item) {
                int itemId = item.getItemId();
                // Selecting everything keeps the mode open, so the count in the title updates
                // through the selection observer.
                if (itemId == R.id.action_mode_mark_all) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                        return true;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    peersAdapter.selectAllItems();
                    // do not finish mode
                    return true;
                } else if (itemId == R.id.action_mode_connect) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                        return true;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    if (!ConnectivityChecker.isConnected(context)) {
                        EventBus.getInstance(context).postMessage(getString(R.string.offline_mode));
                    }
                    try {

                        // The pids are copied before clearSelection, which would otherwise empty
                        // the selection being read.
                        Selection<String> selections = selectionTracker.getSelection();

                        String[] items = new String[selections.size()];
                        int i = 0;
                        for (String item1 : selections) {
                            items[i] = item1;
                            i++;
                        }

                        connectPeers(items);

                        // Emptying the selection finishes the action mode through the selection
                        // observer.
                        selectionTracker.clearSelection();

                    } catch (Throwable e) {
                        LogUtils.error(TAG, e);
                    }
                    return true;
                } else if (itemId == R.id.action_mode_delete) {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                        return true;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    try {

                        // As with connect, the pids are copied first because clearSelection
                        // empties the live selection.
                        String[] pids = toStringArray(selectionTracker.getSelection());

                        PeerService.deletePeers(context, pids);

                        selectionTracker.clearSelection();

                    } catch (Throwable e) {
                        LogUtils.error(TAG, e);
                    }
                    return true;
                }
                return false;
            }

            // Runs however the mode ends, whether by the back button, the done button or an empty
            // selection. It clears any remaining selection, re-enables refresh, and nulls
            // actionMode so the observer can start a new mode.
            @Override
            public void onDestroyActionMode(ActionMode mode) {
                selectionTracker.clearSelection();
                callbacks.setRefreshEnabled(true);
                if (actionMode != null) {
                    actionMode = null;
                }

                // Rebinds all rows after the mode is gone so that selection markers are redrawn.
                mainHandler.post(this::refreshAdapterDeferred);

            }

        };
    }

    /**
     * Marks the peer as connecting only while online, and always records the work id so a later
     * dismiss can cancel the request.
     */
    @WorkerThread
    private void connectPeerWorker(@NonNull PeerInfo peerInfo, @NonNull OneTimeWorkRequest workRequest) {
        PeerStore peerStore = PeerStore.getInstance(context);
        if (ConnectivityChecker.isConnected(context)) {
            peerStore.setConnecting(peerInfo.getPid());
        }
        peerStore.setWorkUUID(peerInfo.getPid(), workRequest.getId());
    }

    /**
     * Does the same per-peer bookkeeping as connectAllPeers, but only for the given pids, and
     * enqueues all requests in one call.
     */
    @WorkerThread
    private void connectPeersWorker(@NonNull String[] peers, @NonNull PeerStore peerStore) {

        List<WorkRequest> workRequests = new ArrayList<>();
        for (String peer : peers) {
            WorkRequest workRequest = UserConnectWorker.getWork(peer);
            if (ConnectivityChecker.isConnected(context)) {
                peerStore.setConnecting(peer);
            }
            peerStore.setWorkUUID(peer, workRequest.getId());
            workRequests.add(workRequest);
        }
        WorkManager.getInstance(context).enqueue(workRequests);

    }

    /**
     * Removes the peer from the store only; cancelling its work is done by the caller.
     */
    @WorkerThread
    private void forgetPeer(@NonNull PeerInfo peer) {
        PeerStore.getInstance(context).removePeer(peer.getPid());
    }


    /**
     * Implemented by the host activity: it toggles the host's swipe refresh and opens peer URIs.
     */
    public interface FragmentCallbacks {
        void setRefreshEnabled(boolean enabled);

        void openUri(@NonNull Uri uri);
    }


    /**
     * The cast throws if the host does not implement FragmentCallbacks. This method pairs with
     * onDetach: it sets the polling flag before starting the loop, so the loop's first check sees
     * true.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

        callbacks = (FragmentCallbacks) (this.activity = getActivity());
        this.polling.set(true);
        startPolling();
    }

}
