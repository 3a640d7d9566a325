/*
 * Covers MainActivity's switch from the pins screen to the peers screen and EventBus messages
 * shown as toasts. It also checks that the action button hides while a selection is active and
 * that the selection survives recreation. A last test checks that the host keeps its peer id when
 * the singletons are rebuilt.
 */
package threads.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import threads.server.core.events.EventBus;
import threads.server.node.NodeManager;
import threads.server.pins.PeersFragment;
import threads.server.pins.PinsFragment;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsOnPinsSwitchesToPeersAndShowsMessages() {
        MainActivity activity = start();
        assertTrue(screen() instanceof PinsFragment);
        activity.findViewById(R.id.navigation_peers).performClick();
        idle();
        assertTrue(screen() instanceof PeersFragment);
        // The action button is hidden on the peers screen.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());

        EventBus.getInstance(activity).postMessage("hello");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fabHidesDuringSelectionAndSelectionSurvivesRecreation() {
        addPin("a", 1);
        addPin("b", 2);
        MainActivity activity = start();
        RecyclerView list = list(R.id.recycler_view_pins, 2);
        touch(list, 0, true);
        // A long press starts selection mode with one row, and the mode's title is the number of
        // selected rows.
        assertEquals("1", actionMode(screen()).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        // Once a selection exists, a plain tap adds the row to it.
        touch(list, 1, false);
        assertEquals("2", actionMode(screen()).getTitle());

        activity = recreate();
        assertEquals("2", actionMode(screen()).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
        actionMode(screen()).finish();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void hostKeepsItsPeerIdAcrossRestarts() throws Exception {
        String pid = NodeManager.getInstance(context).getHost();
        // Dropping every singleton and asking again must give the same id, so the host identity is
        // stored outside the NodeManager instance.
        resetSingletons();
        assertEquals(pid, NodeManager.getInstance(context).getHost());
    }
}
