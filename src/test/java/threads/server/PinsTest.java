/*
 * Robolectric tests drive the pin list screen through its UI and check three things: the rows
 * shown, the pins in the store for this host, and what another node on the in-process network can
 * still fetch. Each test seeds pins with addPin, starts the activity and acts through menus,
 * popups, touches, activity results or the refresh listener. It then waits with waitFor until
 * store or adapter state changes before asserting. fetch and host tie these checks to the network:
 * a pinned block can be fetched by a fresh peer, and an unpinned or deleted one gives null.
 */
package threads.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lite.Node;
import threads.server.core.threads.PinItem;
import threads.server.core.threads.PinRepository;
import threads.server.core.threads.PinStore;
import threads.server.node.NodeManager;
import threads.server.work.PageWorker;

public class PinsTest extends AppTestBase {
    /**
     * Read directly, so the assertions see what UI actions wrote rather than only what the list
     * shows.
     */
    private final PinStore store = PinRepository.getStore(context);

    /**
     * Id of the app's own node: pins are queried by this value, and the shared page lives under
     * /ipns/ followed by it.
     */
    private String host() {
        return NodeManager.getInstance(context).getHost();
    }

    // what another node of the network gets for a content id
    private static String fetch(String cid) {
        // Each call registers a new Node with a fresh peer id. cat looks through every node of the
        // network, so null means that no node holds the block any more.
        byte[] data = new Node(Node.newPeerID(), "/p2p/reader").cat(cid);
        return data == null ? null : new String(data);
    }

    /**
     * Reads a row's text by adapter position. The row must be laid out, because findViewByPosition
     * gives null for a row that is off screen.
     */
    private String title(RecyclerView list, int position) {
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.title))
                .getText().toString();
    }

    /**
     * Takes the next started intent off Robolectric's queue, so successive calls see the starts in
     * order and each one only once.
     */
    private Intent nextStarted() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void listsThisHostsPinsNewestFirstAndScrollsUpForANewOne() {
        for (int i = 0; i < 20; i++) {
            addPin("pin" + i, i);
        }
        // This extra pin must not appear: the wait below expects exactly the 20 pins added through
        // addPin.
        PinRepository.getStore(context).insertPin(new PinItem(0, "other", "x", null, true, 99, null));
        start();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view_pins);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        // pin19 was added last, so finding it at row 0 shows newest-first order.
        assertEquals("pin19", title(list, 0));
        // The list is scrolled to the end first, so finding row 0 visible after the insert proves
        // the list moved back up.
        list.scrollToPosition(19);
        idle();
        addPin("newest", 100);
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        idle();
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("newest", title(list, 0));
    }

    @Test
    public void fabPinsAPickedFile() throws Exception {
        MainActivity activity = start();
        File file = new File(context.getFilesDir(), "note.txt");
        Files.write(file.toPath(), "hello".getBytes());
        activity.findViewById(R.id.fab).performClick();
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Answers the picker as if the user chose the file; the activity then pins that uri.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> store.getPins(host()).size() == 1);
        PinItem pin = store.getPins(host()).get(0);
        assertEquals("note.txt", pin.getName());
        assertTrue(pin.hasIpfsLink());
        // Another node gets the file's bytes by the stored hash, which shows the content itself
        // was added.
        assertEquals("hello", fetch(pin.getContent().getHash()));
    }

    @Test
    public void sharesAndViewsThePage() {
        start();
        // Built from the gateway string resource, then /ipns/, then the host id.
        String page = context.getString(R.string.gateway) + "/ipns/" + host();
        shadowOf(controller.get()).clickMenuItem(R.id.action_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page, share.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new ComponentName[]{new ComponentName(context, MainActivity.class)},
                (Object[]) chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
        idle();
        shadowOf(controller.get()).clickMenuItem(R.id.action_view);
        assertEquals(Uri.parse(page), nextStarted().getData());
    }

    @Test
    public void selectionModeMarksAllThenDeletesOrUnpinsTheSelected() {
        PinItem a = addPin("a", 1), b = addPin("b", 2), c = addPin("c", 3);
        start();
        RecyclerView list = list(R.id.recycler_view_pins, 3);
        shadowOf(controller.get()).clickMenuItem(R.id.action_select_all);
        idle();
        assertEquals("3", actionMode(screen()).getTitle());
        // Rows run c, b, a, newest first. These two toggles clear c and b and leave a, which the
        // unpin below acts on.
        touch(list, 0, false);
        touch(list, 1, false);
        assertEquals("1", actionMode(screen()).getTitle());
        actionMode(screen()).getMenu().performIdentifierAction(R.id.action_mode_unpin, 0);
        waitFor(() -> !store.getPin(a.getIdx()).hasIpfsLink());
        // Unpinning ends the action mode, and a's block is then gone from every node.
        assertNull(actionMode(screen()));
        assertNull(fetch(a.getContent().getHash()));

        // With the mode closed, this touch starts a new selection of one row. Mark all then raises
        // it to 3, and delete empties this host's pins, including a, which is already unpinned.
        touch(list, 0, true);
        actionMode(screen()).getMenu().performIdentifierAction(R.id.action_mode_mark_all, 0);
        idle();
        assertEquals("3", actionMode(screen()).getTitle());
        actionMode(screen()).getMenu().performIdentifierAction(R.id.action_mode_delete, 0);
        waitFor(() -> store.getPins(host()).isEmpty());
        assertNull(fetch(b.getContent().getHash()));
        assertNull(fetch(c.getContent().getHash()));
    }

    @Test
    public void pinMenuInfoAndViewShowTheContent() {
        PinItem pin = addPin("a", 1);
        String cid = pin.getContent().getHash();
        start();
        RecyclerView list = list(R.id.recycler_view_pins, 1);
        popup(list, 0, R.id.popup_info);
        assertTrue(message().contains("ipfs://" + cid));
        assertTrue(message().contains(context.getString(R.string.gateway) + "/ipfs/" + cid));
        ShadowDialog.getLatestDialog().dismiss();
        popup(list, 0, R.id.popup_view);
        assertEquals(Uri.parse(context.getString(R.string.gateway) + "/ipfs/" + cid), nextStarted().getData());
    }

    @Test
    public void pinMenuUnpinsDeletesAndRenames() {
        PinItem a = addPin("a", 1), b = addPin("b", 2);
        start();
        RecyclerView list = list(R.id.recycler_view_pins, 2);
        // Rows are b then a, so row 1 is a.
        popup(list, 1, R.id.popup_unpin);
        waitFor(() -> !store.getPin(a.getIdx()).hasIpfsLink());
        assertNull(fetch(a.getContent().getHash()));
        popup(list, 1, R.id.popup_info);
        assertFalse(message().contains("ipfs://"));
        ShadowDialog.getLatestDialog().dismiss();

        // Deleting row 0, which is b, leaves a as the only row, now at position 0; the rename
        // below uses that row.
        popup(list, 0, R.id.popup_delete);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertNull(store.getPin(b.getIdx()));
        assertNull(fetch(b.getContent().getHash()));

        popup(list, 0, R.id.popup_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView name = dialog.findViewById(R.id.file_name);
        name.setText("");
        // An empty name keeps the confirm button disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("renamed");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("renamed", store.getPin(a.getIdx()).getName());
    }

    @Test
    public void pullToRefreshPublishesAPageOfThePinnedPins() {
        PinItem a = addPin("a", 1), b = addPin("b", 2);
        // b is unpinned, so the published page must list a but not b.
        store.setUnpinned(b.getIdx());
        start();
        SwipeRefreshLayout refresh = controller.get().findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) field(refresh, "mListener")).onRefresh();
        idle();
        assertEquals(context.getString(R.string.publish_pins), ShadowToast.getTextOfLatestToast());
        NodeManager nodeManager = NodeManager.getInstance(context);
        // Publishing is done once the host name resolves; the resolved record carries the page's
        // hash.
        waitFor(() -> nodeManager.resolveName(host()) != null);
        String page = fetch(nodeManager.resolveName(host()).getHash());
        assertTrue(page.contains("/ipfs/" + a.getContent().getHash()));
        assertFalse(page.contains(b.getContent().getHash()));

        // With no active network, a refresh only shows the offline toast.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((SwipeRefreshLayout.OnRefreshListener) field(refresh, "mListener")).onRefresh();
        idle();
        assertEquals(context.getString(R.string.offline_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void publishKeepsOrReplacesThePendingPage() throws Exception {
        // workers never run here, so the first request stays pending
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(task -> {
        }).build());
        PageWorker.publish(context, false);
        List<UUID> first = pending();
        // Without replace, a second publish keeps the pending request with the same id.
        PageWorker.publish(context, false);
        assertEquals(1, first.size());
        assertEquals(first, pending());
        // With replace, the pending request is swapped for a new one, so there is still exactly
        // one but with a different id.
        PageWorker.publish(context, true);
        assertEquals(1, pending().size());
        assertNotEquals(first, pending());
    }

    /**
     * Ids of unfinished requests under the unique name PageWorker; a cancelled request counts as
     * finished and drops out of this list.
     */
    private List<UUID> pending() throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("PageWorker").get().stream()
                .filter(info -> !info.getState().isFinished()).map(WorkInfo::getId).collect(Collectors.toList());
    }
}
