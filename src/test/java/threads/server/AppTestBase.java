/*
 * Provides Robolectric helpers to start and recreate MainActivity, seed pins, wait on asynchronous
 * results, touch rows, and operate popup menus and dialogs. Most helpers end with idle, so the
 * main looper has run what the action queued before the test asserts. Private fields of screens
 * and libraries are read by reflection. Teardown clears static state so the next test builds every
 * singleton anew.
 */
package threads.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.RoomDatabase;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import lite.Node;
import threads.server.core.events.EventBus;
import threads.server.core.peers.PeersDatabase;
import threads.server.core.threads.PinItem;
import threads.server.core.threads.PinRepository;
import threads.server.manager.PinManager;
import threads.server.node.Cid;
import threads.server.node.NodeManager;

// Starts MainActivity as a person would and drives it; resets the app's singletons after each test.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application context = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;

    protected MainActivity start() {
        // setup takes the activity through create, start and resume and makes it visible. The
        // controller is kept so recreate and reset act on the same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    protected MainActivity recreate() {
        // controller.get() then returns the new activity instance, so callers must use the
        // returned value, not an earlier reference.
        controller.recreate();
        idle();
        return controller.get();
    }

    protected PinItem addPin(String name, long timestamp) {
        NodeManager nodeManager = NodeManager.getInstance(context);
        // The pin's content is the bytes of its name, so pins with different names get different
        // Cids.
        Cid cid = nodeManager.addContent(name.getBytes());
        // The pin belongs to the host. insertPin's return value is used to read back the stored
        // pin with its assigned idx.
        long idx = PinRepository.getStore(context).insertPin(
                new PinItem(0, nodeManager.getHost(), name, cid, true, timestamp, null));
        return PinRepository.getStore(context).getPin(idx);
    }

    protected RecyclerView list(int id, int rows) {
        RecyclerView list = controller.get().findViewById(id);
        // Waits on the row count because the list is filled from background loads after the screen
        // starts.
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    protected Fragment screen() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    // lets the 500 ms click guards pass and runs what is due on the main looper
    protected static void idle() {
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    // waits for background work (Room, WorkManager, executors) to reach the main thread
    protected static void waitFor(BooleanSupplier condition) {
        // At most 250 rounds, each advancing the looper 600 ms and sleeping 20 ms of real time,
        // which is about five seconds of wall clock before the assertion below fails.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static void touch(RecyclerView list, int position, boolean longPress) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // Touches 10 px in from the row's left edge at its vertical middle, in the list's
        // coordinates.
        float x = row.getX() + 10, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // 1000 ms of looper time held down passes the long-press timeout and starts selection,
        // while 50 ms ends as a plain tap.
        ShadowLooper.idleMainLooper(longPress ? 1000 : 50, java.util.concurrent.TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    // clicks the row's menu button, then the item of the popup menu it opens
    protected void popup(RecyclerView list, int position, int itemId) {
        openMenu(list, position);
        clickPopupItem(itemId);
    }

    protected static void openMenu(RecyclerView list, int position) {
        list.getLayoutManager().findViewByPosition(position).findViewById(R.id.menu).performClick();
        idle();
    }

    // the ids of the items that the latest popup menu shows
    protected List<Integer> popupItems() {
        // Expects the latest popup window's content to be a ListView whose adapter holds
        // MenuItems.
        ListAdapter items = ((ListView) shadowOf(context).getLatestPopupWindow().getContentView()).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            ids.add(((MenuItem) items.getItem(i)).getItemId());
        }
        return ids;
    }

    protected void clickPopupItem(int itemId) {
        ListView items = (ListView) shadowOf(context).getLatestPopupWindow().getContentView();
        // The click position is the item's index among the items the menu currently shows, not its
        // place in the menu resource.
        assertTrue(items.performItemClick(null, popupItems().indexOf(itemId), 0));
        idle();
    }

    protected static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static ActionMode actionMode(Fragment fragment) {
        // Reads the fragment's private actionMode field; null means no selection mode is active.
        return (ActionMode) field(fragment, "actionMode");
    }

    protected static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the object's own class, so a field declared in a
            // superclass is not found and an AssertionError is thrown.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // the singletons outlive a test under Robolectric: drop them, and the polling of a shown Peers screen
    @After
    public void reset() throws Exception {
        if (controller != null) {
            // Ends the activity's lifecycle before the wait and the reset below.
            controller.pause().stop().destroy();
        }
        // Waits up to 150 rounds of 20 ms, about three seconds, while any thread is still inside a
        // method named pollPeers.
        for (int i = 0; i < 150 && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getMethodName().equals("pollPeers")); i++) {
            Thread.sleep(20);
        }
        resetSingletons();
    }

    /**
     * Also callable within a test, where it drops every singleton as an app restart would.
     */
    protected static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{NodeManager.class, PinManager.class, EventBus.class,
                PeersDatabase.class, PinRepository.class}) {
            Field field = type.getDeclaredField("INSTANCE");
            field.setAccessible(true);
            // A Room database is closed before its reference is dropped.
            if (field.get(null) instanceof RoomDatabase) {
                ((RoomDatabase) field.get(null)).close();
            }
            field.set(null, null);
        }
        // Clears WorkManager's static instances so the next getInstance call initialises a new
        // one.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Empties Node's static NETWORK map so that what one test put there doesn't reach the
        // next.
        Field network = Node.class.getDeclaredField("NETWORK");
        network.setAccessible(true);
        ((java.util.Map<?, ?>) network.get(null)).clear();
    }
}
