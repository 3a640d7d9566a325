/*
 * Shows the node's pins in a RecyclerView, newest first, and lets the user act on one pin through
 * a row popup menu or on many through a selection-driven action mode. onAttach stores the context,
 * activity and FabVisibilityListener, and onDetach drops them again. onViewCreated connects the
 * view model's LiveData to onPinsLoaded, builds the adapter and SelectionTracker, and restores any
 * saved selection. A selection observer opens the action mode on the first selected item and
 * closes it when the selection empties. Most click handlers share lastClickTime as a 500 ms
 * debounce, and unpinning runs on short-lived background executors.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.selection.Selection;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkManager;

import logging.LogUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import threads.server.MainActivity;
import threads.server.R;
import threads.server.core.events.EventBus;
import threads.server.core.threads.PinItem;
import threads.server.core.threads.PinRepository;
import threads.server.core.threads.PinStore;
import threads.server.core.threads.PinsViewModel;
import threads.server.manager.PinManager;
import threads.server.node.Cid;
import threads.server.node.NodeManager;
import threads.server.services.GatewayUrls;
import threads.server.services.PeerAccess;
import threads.server.services.PinActions;
import threads.server.utils.ConnectivityChecker;
import threads.server.utils.PinsAdapter;
import threads.server.utils.PinsItemDetailsLookup;
import threads.server.utils.PinsItemKeyProvider;
import threads.server.work.PageWorker;

public class PinsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PinsAdapter.PinItemListener {
    private static final String TAG = PinsFragment.class.getSimpleName();
    /**
     * Main-thread handler; the action-mode callbacks post their adapter refresh through it, so the
     * refresh runs after the callback has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private PinsAdapter adapter;
    /**
     * Shared debounce for menus, popups and action-mode items: a click accepted at 10000 ms makes
     * any click at 10300 ms return early, while one at 10600 ms goes through.
     */
    private long lastClickTime = 0;
    private FragmentActivity activity;
    /**
     * Non-null only while the contextual bar is shown; the selection observer creates it and
     * onDestroyActionMode resets it to null.
     */
    private ActionMode actionMode;

    private SelectionTracker<Long> selectionTracker;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    /**
     * The hosting activity, cast in onAttach; an activity that does not implement
     * FabVisibilityListener fails there with a ClassCastException.
     */
    private FabVisibilityListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_pins_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.pins_view, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // These references are only valid between onAttach and onDetach, so anything using
        // context, activity or listener must run while the fragment is attached.
        context = null;
        activity = null;
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handles three toolbar actions (share the pin link, select all, open the IPNS page);
        // anything else goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.action_share) {
            try {
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
                    return true;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                PinManager pinManager = PinManager.getInstance(context);
                Uri uri = pinManager.getShareUri();
                // Keeps this app's own MainActivity out of the chooser, alongside the EXCLUDE_SELF
                // extra set on the inner intent.
                ComponentName[] exclude = {new ComponentName(context, MainActivity.class)};
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_link));
                share.putExtra(Intent.EXTRA_TEXT, uri.toString());
                share.setType("text/plain");
                share.putExtra("android.provider.extra.EXCLUDE_SELF", true);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(share, getText(R.string.share));
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, exclude);
                chooser.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
            } catch (Throwable e) {
                EventBus.getInstance(context).postMessage(getString(R.string.no_activity_found_to_handle_uri));
            }
            return true;
        } else if (itemId == R.id.action_select_all) {
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            adapter.selectAll();
            return true;
        } else if (itemId == R.id.action_view) {
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            // Being offline only produces a warning; the page is still opened below.
            if (!ConnectivityChecker.isConnected(context)) {
                EventBus.getInstance(context).postMessage(getString(R.string.offline_mode));
            }
            try {
                PinManager pinManager = PinManager.getInstance(context);
                String namespace = pinManager.getIpnsName();
                // The URL has the form <gateway>/ipns/<name>, using the gateway chosen by
                // GatewayUrls and the node's IPNS name from PinManager.
                String url = GatewayUrls.getGateway(context) + "/ipns/" + namespace;

                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } catch (Throwable e) {
                EventBus.getInstance(context).postMessage(getString(R.string.no_activity_found_to_handle_uri));
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tracker is only built in onViewCreated, so state saved before the view exists has no
        // selection to store.
        if (selectionTracker != null) {
            selectionTracker.onSaveInstanceState(outState);
        }
    }

    @Override
    public void showPopupMenu(PinItem pinItem, final View view) {

        // The popup shares lastClickTime with onPopupMenuItemClick, so a popup item tapped within
        // 500 ms of opening the popup is ignored.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        try {

            PopupMenu popupMenu = new PopupMenu(context, view);
            popupMenu.inflate(R.menu.popup_pins_menu);

            Menu menu = popupMenu.getMenu();
            MenuItem rename = menu.findItem(R.id.popup_rename);
            rename.setVisible(true);

            MenuItem unpin = menu.findItem(R.id.popup_unpin);
            unpin.setVisible(true);

            // The lambda captures the tapped PinItem, so the chosen menu item is applied to the
            // row that opened the popup.
            popupMenu.setOnMenuItemClickListener((item) -> onPopupMenuItemClick(pinItem, item));

            popupMenu.show();

        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        NodeManager nodeManager = NodeManager.getInstance(context);
        PinsViewModel pinsViewModel = new ViewModelProvider(this).get(PinsViewModel.class);
        // Pins are loaded for the node's host, and observing with the view lifecycle owner stops
        // updates once the view is destroyed.
        LiveData<List<PinItem>> pins = pinsViewModel.getPins(nodeManager.getHost());
        pins.observe(getViewLifecycleOwner(), this::onPinsLoaded);


        recyclerView = view.findViewById(R.id.recycler_view_pins);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new PinsAdapter(context, this);
        recyclerView.setAdapter(adapter);

        // hide the FAB when scrolling down and show it when scrolling up, unless items are selected
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // While anything is selected the action mode owns the FAB, so scrolling leaves it
                // alone; otherwise dy > 0 (scrolling down) hides it, dy < 0 shows it, and dy == 0
                // changes nothing.
                boolean hasSelection = selectionTracker.hasSelection();

                if ((dy > 0) && !hasSelection) {
                    listener.setFabVisible(false);
                } else if ((dy < 0) && !hasSelection) {
                    listener.setFabVisible(true);
                }
            }
        });

        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);

        swipeRefresh.setColorSchemeResources(
                R.color.colorAccent,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
        );

        // Row keys are the Long ids from PinsItemKeyProvider, and the long storage strategy lets
        // them be written to and read back from the saved-state bundle.
        selectionTracker = new SelectionTracker.Builder<>(
                TAG,
                recyclerView,
                new PinsItemKeyProvider(adapter),
                new PinsItemDetailsLookup(recyclerView),
                StorageStrategy.createLongStorage()).build();


        selectionTracker.addObserver(new SelectionTracker.SelectionObserver<Long>() {
            @Override
            public void onSelectionChanged() {

                // Opens the action mode on the first selection and finishes it when the selection
                // becomes empty; a mode that is already open is reused, so only one exists at a
                // time.
                if (!selectionTracker.hasSelection()) {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                } else {
                    if (actionMode == null) {
                        actionMode = ((AppCompatActivity) activity).startSupportActionMode(
                                createActionModeCallback());
                    }
                }

                if (actionMode != null) {
                    // The title is the selection count, e.g. three selected pins show "3".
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
                        actionMode = ((AppCompatActivity) activity).startSupportActionMode(
                                createActionModeCallback());
                    }
                }

                if (actionMode != null) {
                    actionMode.setTitle("" + selectionTracker.getSelection().size());
                }

                super.onSelectionRestored();

            }
        });

        // The adapter needs the tracker to draw selected rows and to implement selectAll.
        adapter.setSelectionTracker(selectionTracker);


        if (savedInstanceState != null) {
            // Restoring after the observer is registered lets onSelectionRestored fire into it and
            // reopen the action mode for the restored selection.
            selectionTracker.onRestoreInstanceState(savedInstanceState);
        }

    }

    /**
     * Builds the contextual bar's behaviour: hides the FAB on create, handles mark-all, delete and
     * unpin, and clears the selection and restores the FAB on destroy.
     */
    private ActionMode.Callback createActionModeCallback() {

        return new ActionMode.Callback() {

            private void refreshOnStart() {
                // Redraws every row so the rows reflect the mode starting or ending.
                adapter.notifyDataSetChanged();
            }

            private void refreshOnFinish() {
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // Closing the mode by any route, for example the back button, also empties the
                // selection, so the tracker and the bar stay in step.
                selectionTracker.clearSelection();

                listener.setFabVisible(true);
                // Resetting the field lets the next selection start a fresh action mode in the
                // observer.
                if (actionMode != null) {
                    actionMode = null;
                }

                handler.post(this::refreshOnFinish);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {

                int itemId = item.getItemId();
                // Each action-mode item goes through the shared 500 ms debounce before acting.
                if (itemId == R.id.action_mode_mark_all) {


                    if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
                        return true;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();

                    adapter.selectAll();


                    return true;
                } else if (itemId == R.id.action_mode_delete) {


                    if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
                        return true;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();


                    deleteSelected();
                    return true;
                } else if (itemId == R.id.action_mode_unpin) {


                    if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
                        return true;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();


                    unpinSelected();
                    return true;
                }

                // Returning false marks the item as not handled by this callback.
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_pins_action_mode, menu);


                // The FAB stays hidden for as long as the action mode is open, and
                // onDestroyActionMode shows it again.
                listener.setFabVisible(false);


                handler.post(this::refreshOnStart);

                return true;
            }
        };
    }

    /**
     * Passes every selected id to PinActions.deletePins and then clears the selection, which makes
     * the observer finish the action mode; an empty selection only posts a message.
     */
    private void deleteSelected() {
        if (!selectionTracker.hasSelection()) {
            EventBus.getInstance(context).postMessage(getString(R.string.no_marked_file_delete));
            return;
        }
        try {
            Selection<Long> selection = selectionTracker.getSelection();
            PinActions.deletePins(context, toLongArray(selection));

            selectionTracker.clearSelection();

        } catch (Throwable throwable) {
            LogUtils.error(TAG, throwable);
        }
    }

    /**
     * Copies the selection's ids into a fixed-size array in iteration order, e.g. a selection {4,
     * 9} gives [4, 9] of length 2.
     */
    private long[] toLongArray(Selection<Long> selection) {
        long[] longArray = new long[selection.size()];
        Iterator<Long> iterator = selection.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            longArray[i] = iterator.next();
            i++;
        }
        return longArray;
    }

    private void unpinSelected() {
        Selection<Long> selection = selectionTracker.getSelection();
        // With nothing selected the user gets a message and no background work is started.
        if (selection.size() == 0) {
            EventBus.getInstance(context).postMessage(getString(R.string.no_marked_file_unpin));
            return;
        }
        try {
            long[] ids = toLongArray(selection);
            // The ids are copied into an array before the selection is cleared below,
            // so the background unpin still sees every selected id.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> unpinAll(ids));
            // shutdown lets the submitted task finish and then ends this one-off executor's
            // thread.
            executor.shutdown();
            selectionTracker.clearSelection();
        } catch (Throwable throwable) {
            LogUtils.error(TAG, throwable);
        }
    }

    /**
     * Deletes a single pin chosen from its popup menu.
     */
    private void deletePin(long idx) {
        PinActions.deletePin(context, idx);
    }

    private void showInfo(PinItem pin) {
        try {
            Cid cid = pin.getContent();
            // A pin without content throws here and is only logged, so no dialog appears.
            Objects.requireNonNull(cid);
            String cidStr = cid.getHash();
            String name = pin.getName();
            String uri = "";
            if (pin.hasIpfsLink()) {
                uri = "ipfs://" + cidStr;
            }

            ContentInfoDialog dialog = ContentInfoDialog.newInstance(
                    PeerAccess.getAddresses(context, cidStr), cidStr,
                    getString(R.string.multi_hash_access, name), uri);
            dialog.show(getChildFragmentManager(), ContentInfoDialog.TAG);
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }


    }

    /**
     * Only opens RenamePinDialog with the pin's idx and current name; the dialog itself stores the
     * new name.
     */
    private void rename(PinItem pin) {
        try {
            RenamePinDialog.newInstance(pin.getIdx(), pin.getName()).
                    show(getChildFragmentManager(), RenamePinDialog.TAG);
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    /**
     * Runs unpinContent on a one-off background thread, while the work cancellation below runs
     * right away on the calling thread without waiting for the unpin to finish.
     */
    private void unpin(PinItem pin) {
        PinManager pinManager = PinManager.getInstance(context);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                pinManager.unpinContent(pin.getIdx());
            } catch (Throwable e) {
                LogUtils.error(TAG, e);
            }
        });
        executor.shutdown();


        // Cancels any WorkManager job tied to this pin, identified by its stored UUID.
        UUID uuid = pin.getWorkUUID();
        if (uuid != null) {
            WorkManager.getInstance(context).cancelWorkById(uuid);
        }
    }

    /**
     * Sends a popup choice to the matching single-pin action; a debounced click still returns
     * true, so it counts as handled.
     */
    private boolean onPopupMenuItemClick(PinItem pin, MenuItem item) {

        if ((SystemClock.elapsedRealtime() - lastClickTime) < 500) {
            return true;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        if (item.getItemId() == R.id.popup_info) {
            showInfo(pin);
            return true;
        } else if (item.getItemId() == R.id.popup_view) {
            viewPin(pin);
            return true;
        } else if (item.getItemId() == R.id.popup_delete) {
            deletePin(pin.getIdx());
            return true;
        } else if (item.getItemId() == R.id.popup_unpin) {
            unpin(pin);
            return true;
        } else if (item.getItemId() == R.id.popup_rename) {
            rename(pin);
            return true;
        }
        return false;

    }

    /**
     * A null list is ignored. Otherwise the list is sorted in place by timestamp, newest first,
     * and shown; when it has grown, e.g. 5 rows shown and 6 arrive, the view scrolls to position
     * 0, where the newest pin now sits.
     */
    private void onPinsLoaded(List<PinItem> pins) {
        if (pins != null) {
            try {
                pins.sort(Comparator.comparing(PinItem::getTimestamp).reversed());

                // Measured before updateData, because afterwards the adapter's count already
                // equals the new size.
                boolean scrollUp = adapter.getItemCount() < pins.size();


                adapter.updateData(pins);


                if (scrollUp) {
                    recyclerView.scrollToPosition(0);
                }
            } catch (Throwable e) {
                LogUtils.error(TAG, e);
            }
        }
    }


    private void viewPin(PinItem pin) {
        try {

            Cid cid = pin.getContent();
            Objects.requireNonNull(cid);
            // The URL has the form <gateway>/ipfs/<hash>; a missing Cid or an intent nobody
            // handles ends in the same user message.
            String url = GatewayUrls.getGateway(context) +
                    "/ipfs/" + cid.getHash();

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Throwable e) {
            EventBus.getInstance(context).postMessage(getString(R.string.no_activity_found_to_handle_uri));
        }
    }

    /**
     * Runs on the executor thread: all ids are unpinned in one PinManager call, then each pin
     * still found in the store has its WorkManager job cancelled, and ids the store no longer
     * returns are skipped.
     */
    private void unpinAll(long[] ids) {
        try {
            PinStore pinStore = PinRepository.getStore(context);

            PinManager pinManager = PinManager.getInstance(context);
            pinManager.unpinContents(ids);

            for (long id : ids) {
                PinItem pin = pinStore.getPin(id);
                if (pin != null) {
                    UUID uuid = pin.getWorkUUID();
                    if (uuid != null) {
                        WorkManager.getInstance(context).cancelWorkById(uuid);
                    }
                }
            }
        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        }
    }

    /**
     * The message depends on connectivity, but PageWorker.publish is called either way; the
     * finally block turns the spinner off as soon as publish returns, so the spinner only covers
     * this call.
     */
    @Override
    public void onRefresh() {

        swipeRefresh.setRefreshing(true);

        try {
            if (!ConnectivityChecker.isConnected(context)) {
                EventBus.getInstance(context).postMessage(getString(R.string.offline_mode));
            } else {
                EventBus.getInstance(context).postMessage(getString(R.string.publish_pins));
            }

            PageWorker.publish(context, true);

        } catch (Throwable e) {
            LogUtils.error(TAG, e);
        } finally {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The fragment's references are captured here and stay valid until onDetach clears them.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = getActivity();
        listener = (FabVisibilityListener) activity;
    }

    /**
     * Implemented by the host activity, so the list can hide or show the floating action button
     * while scrolling and while the action mode is open.
     */
    public interface FabVisibilityListener {
        void setFabVisible(boolean visible);
    }


}
