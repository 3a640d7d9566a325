/*
 * Drives the peers screen end to end against in-process Node instances. It covers the list and
 * live status, swipe to forget, pull to refresh, the options menu, tapping a peer to open its
 * site, the per-row popup menu, selection mode and the swarm sheet. Each peer is both a running
 * Node and a PeerStore row, so stopping the node makes the peer unreachable. Status changes come
 * from background work, so checks on them go through waitFor.
 */
package threads.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lite.Node;
import threads.server.core.peers.PeerInfo;
import threads.server.core.peers.PeerStore;
import threads.server.node.NodeManager;
import threads.server.pins.SwarmDialog;
import threads.server.work.UserConnectWorker;

public class PeersTest extends AppTestBase {
    private final PeerStore store = PeerStore.getInstance(context);

    /**
     * Creates a node under a fresh peer id, with address /p2p/ followed by the alias, and stores
     * it as a peer with that alias and every flag false.
     */
    private Node peer(String alias) {
        Node node = new Node(Node.newPeerID(), "/p2p/" + alias);
        store.insertPeer(new PeerInfo(node.getPeerID(), alias, false, false, false, null));
        return node;
    }

    /**
     * Starts the activity, switches to the peers tab and waits for the expected number of rows.
     */
    private RecyclerView peersScreen(int rows) {
        start().findViewById(R.id.navigation_peers).performClick();
        idle();
        return list(R.id.recycler_users, rows);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String row(RecyclerView list, int position, int id) {
        return text(list.getLayoutManager().findViewByPosition(position), id);
    }

    @Test
    public void listsPeersAndThePollFollowsTheirNodes() {
        Node node = peer("alice");
        RecyclerView list = peersScreen(1);
        assertEquals("alice", row(list, 0, R.id.title));
        // The screen's polling updates the subtitle with no action from the test, and stopping the
        // node must bring it back to Offline.
        waitFor(() -> row(list, 0, R.id.subtitle).equals("Connected"));
        node.stop();
        waitFor(() -> row(list, 0, R.id.subtitle).equals("Offline"));
    }

    @Test
    public void swipeForgetsAPeerAndCancelsItsWork() throws Exception {
        String pid = peer("alice").getPeerID();
        // The one-hour delay keeps the work enqueued but unrun, so the test can check that
        // forgetting the peer cancels it through the UUID stored with the peer.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(UserConnectWorker.class)
                .setInitialDelay(1, TimeUnit.HOURS).build();
        WorkManager.getInstance(context).enqueue(work);
        store.setWorkUUID(pid, work.getId());
        RecyclerView list = peersScreen(1);
        View row = list.getLayoutManager().findViewByPosition(0);
        long down = SystemClock.uptimeMillis();
        float y = row.getY() + row.getHeight() / 2f;
        // A swipe is built from a press near the left edge, then moves every 20 px across the full
        // width with 5 ms of looper time between them, then a release at the right edge.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 10; x < list.getWidth(); x += 20) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        waitFor(() -> store.getPeers().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfoById(work.getId()).get().getState());
    }

    @Test
    public void pullToRefreshConnectsEveryPeerAndFindsTheirContent() {
        Node alice = peer("alice"), gone = peer("gone");
        alice.publish(alice.add("page".getBytes()));
        gone.stop();
        peersScreen(2);
        SwipeRefreshLayout refresh = controller.get().findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) field(refresh, "mListener")).onRefresh();
        // alice published a page, so its IPNS name resolves and it gains content. gone was
        // stopped, so its attempt ends without a connection, and the wait ends once gone is no
        // longer connecting.
        waitFor(() -> info(alice).hasContent() && info(alice).isConnected() && !info(gone).isConnecting());
        // The refresh gives each peer a work UUID, whether its connect succeeds or not.
        assertNotNull(info(alice).getWorkUUID());
        assertNotNull(info(gone).getWorkUUID());
        assertFalse(info(gone).isConnected() || info(gone).hasContent());
    }

    private PeerInfo info(Node node) {
        // Finds a peer's stored row by id; get throws if that peer is no longer stored.
        return store.getPeers().stream().filter(peer -> peer.getPid().equals(node.getPeerID())).findFirst().get();
    }

    @Test
    public void storeFollowsAPeersStates() {
        String pid = peer("alice").getPeerID();
        store.setConnecting(pid);
        assertTrue(store.getPeers().get(0).isConnecting());
        // Becoming connected also clears the connecting flag.
        store.setConnected(pid);
        assertTrue(store.isConnected(pid));
        assertFalse(store.getPeers().get(0).isConnecting());
        store.setDisconnected(pid);
        assertFalse(store.isConnected(pid));
        store.setAlias(pid, "bob");
        assertEquals("bob", store.getPeers().get(0).getAlias());
        store.removePeer(pid);
        assertTrue(store.getPeerPids().isEmpty());
    }

    @Test
    public void optionsShowAccessSelectAllAndTheSwarm() {
        peer("alice");
        peer("bob");
        peersScreen(2);
        String host = NodeManager.getInstance(context).getHost();
        shadowOf(controller.get()).clickMenuItem(R.id.action_id);
        idle();
        // The host's access text is the gateway string followed by /ipns/ and the host id.
        assertEquals(context.getString(R.string.gateway) + "/ipns/" + host, message());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(controller.get()).clickMenuItem(R.id.action_select_all);
        idle();
        // Select all marks both rows, so the action mode title is 2.
        assertEquals("2", actionMode(screen()).getTitle());
        actionMode(screen()).finish();
        idle();
        shadowOf(controller.get()).clickMenuItem(R.id.action_swarm);
        idle();
        RecyclerView swarm = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_peers);
        assertEquals(2, swarm.getAdapter().getItemCount());
        // The sheet lists the node's swarm peers in the same order that getSwarmPeers returns
        // them.
        assertEquals(NodeManager.getInstance(context).getSwarmPeers(), List.of(row(swarm, 0, R.id.title), row(swarm, 1, R.id.title)));
    }

    @Test
    public void tapOnAPeerWithContentOpensItsSite() {
        String pid = peer("alice").getPeerID();
        store.setContent(pid, true);
        RecyclerView list = peersScreen(1);
        touch(list, 0, false);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Uri.parse("ipns://" + pid), intent.getData());
    }

    @Test
    public void peerMenuConnectsShowsSharesRenamesViewsAndDeletes() {
        Node alice = peer("alice");
        String pid = alice.getPeerID();
        alice.stop();
        RecyclerView list = peersScreen(1);
        openMenu(list, 0);
        // A new node under the same id makes the stopped peer reachable again before Connect is
        // clicked.
        new Node(pid, "/p2p/alice");
        clickPopupItem(R.id.popup_connect);
        waitFor(() -> row(list, 0, R.id.subtitle).equals("Connected"));
        assertNotNull(store.getPeers().get(0).getWorkUUID());
        openMenu(list, 0);
        // A connected peer no longer offers Connect, and View stays hidden while the peer has no
        // content.
        assertFalse(popupItems().contains(R.id.popup_connect) || popupItems().contains(R.id.popup_view));
        clickPopupItem(R.id.popup_info);
        assertEquals(context.getString(R.string.peer_access, "alice"), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        // The info text is the peer id, its address and its gateway link, separated by blank
        // lines.
        assertEquals(pid + "\n\n/p2p/alice\n\n" + context.getString(R.string.gateway) + "/ipns/" + pid, message());
        ShadowDialog.getLatestDialog().dismiss();

        popup(list, 0, R.id.popup_share);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // Share wraps a send intent carrying the peer id in a chooser that also lists components
        // to exclude.
        assertEquals(pid, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));

        popup(list, 0, R.id.popup_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename button stays disabled until a name is typed.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((TextView) dialog.findViewById(R.id.file_name)).setText("bob");
        // Content is set before the rename is saved, so that the View item is offered afterwards.
        store.setContent(pid, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(list, 0, R.id.title).equals("bob"));
        popup(list, 0, R.id.popup_view);
        assertEquals(Uri.parse("ipns://" + pid), shadowOf(controller.get()).getNextStartedActivity().getData());
        popup(list, 0, R.id.popup_delete);
        waitFor(() -> store.getPeers().isEmpty());
    }

    @Test
    public void selectionModeCountsSurvivesRecreationMarksAllConnectsAndDeletes() {
        peer("a");
        peer("b");
        peer("c");
        RecyclerView list = peersScreen(3);
        touch(list, 0, true);
        assertEquals("1", actionMode(screen()).getTitle());
        touch(list, 1, false);
        assertEquals("2", actionMode(screen()).getTitle());
        recreate();
        assertEquals("2", actionMode(screen()).getTitle());
        // Mark all selects every row, including the one never touched.
        actionMode(screen()).getMenu().performIdentifierAction(R.id.action_mode_mark_all, 0);
        idle();
        assertEquals("3", actionMode(screen()).getTitle());
        actionMode(screen()).getMenu().performIdentifierAction(R.id.action_mode_connect, 0);
        waitFor(() -> store.getPeers().stream().allMatch(PeerInfo::isConnected));
        // Connecting from the action mode ends selection mode.
        assertNull(actionMode(screen()));

        // The list is looked up again because the earlier reference belongs to the activity that
        // recreate replaced.
        RecyclerView shown = list(R.id.recycler_users, 3);
        touch(shown, 0, true);
        actionMode(screen()).getMenu().performIdentifierAction(R.id.action_mode_delete, 0);
        waitFor(() -> store.getPeers().size() == 2);
    }

    @Test
    public void swarmSheetShowsAndAddsValidPeersOnly() {
        Node relayed = new Node(Node.newPeerID(), "/p2p/relay/p2p-circuit");
        // A node whose id is the literal bad gives the sheet a row that fails peer id validation.
        new Node("bad", "/p2p/bad");
        peersScreen(0);
        String host = NodeManager.getInstance(context).getHost();
        SwarmDialog sheet = openSwarm();
        // An invalid id shows a toast and closes the sheet, so each later check reopens it.
        popup(sheetList(sheet), position(sheet, "bad"), R.id.popup_add);
        assertEquals(context.getString(R.string.pid_not_valid), ShadowToast.getTextOfLatestToast());
        assertNull(sheet.getDialog());

        sheet = openSwarm();
        // The host's own id is passed straight to showPopupMenu to reach the same-id check.
        sheet.showPopupMenu(host, sheetList(sheet));
        idle();
        clickPopupItem(R.id.popup_add);
        assertEquals(context.getString(R.string.same_pid_like_host), ShadowToast.getTextOfLatestToast());

        sheet = openSwarm();
        // A relayed node's info includes its circuit address.
        popup(sheetList(sheet), position(sheet, relayed.getPeerID()), R.id.popup_info);
        assertTrue(message().contains("p2p-circuit"));
        ShadowDialog.getLatestDialog().dismiss();

        sheet = openSwarm();
        popup(sheetList(sheet), position(sheet, relayed.getPeerID()), R.id.popup_add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add dialog shows the id being added. Saving with an alias stores the peer and
        // connects to it.
        assertEquals(relayed.getPeerID(), message());
        ((TextView) dialog.findViewById(R.id.file_name)).setText("relay");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> store.isConnected(relayed.getPeerID()));
        assertEquals("relay", store.getPeers().get(0).getAlias());

        sheet = openSwarm();
        ((Toolbar) sheet.getDialog().findViewById(R.id.toolbar)).getChildAt(1).performClick();
        idle();
        assertNull(sheet.getDialog());
    }

    private SwarmDialog openSwarm() {
        shadowOf(controller.get()).clickMenuItem(R.id.action_swarm);
        idle();
        return (SwarmDialog) screen().getChildFragmentManager().findFragmentByTag(SwarmDialog.TAG);
    }

    private static RecyclerView sheetList(SwarmDialog sheet) {
        return sheet.getDialog().findViewById(R.id.recycler_peers);
    }

    private static int position(SwarmDialog sheet, String pid) {
        RecyclerView list = sheetList(sheet);
        // Searches only the rows currently laid out, matches by title, and fails with the id when
        // no row matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (row(list, i, R.id.title).equals(pid)) {
                return i;
            }
        }
        throw new AssertionError(pid);
    }
}
