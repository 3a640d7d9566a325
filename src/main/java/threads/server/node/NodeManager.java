/*
 * Singleton around a lite Node built from this device's persisted peer ID. Most methods pass
 * straight through to the node and turn its hash strings into Cid objects and back. The peer ID is
 * created once and stored in private shared preferences, so later processes build the node with
 * the same ID.
 */
package threads.server.node;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import lite.Node;
import lite.Peer;

public class NodeManager {
    /**
     * The preferences file is named after this class's simple name, so renaming the class would
     * start a new file and a new peer ID.
     */
    private static final String PREFERENCES = NodeManager.class.getSimpleName();
    private static final String PID_KEY = "pid";
    private static volatile NodeManager INSTANCE = null;
    private final Node node;

    private NodeManager(@NonNull Context context) {
        String pid = getHostPid(context);
        // For a pid P the second argument is "/p2p/P".
        node = new Node(pid, "/p2p/" + pid);
    }

    public static NodeManager getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            synchronized (NodeManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NodeManager(context);
                }
            }
        }
        return INSTANCE;
    }

    // made on the first start and kept, so the node keeps its identity across restarts
    @NonNull
    public static synchronized String getHostPid(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String pid = preferences.getString(PID_KEY, null);
        if (pid == null) {
            pid = Node.newPeerID();
            preferences.edit().putString(PID_KEY, pid).apply();
        }
        return pid;
    }

    @NonNull
    public String getHost() {
        return node.getPeerID();
    }

    public boolean isValidPID(@NonNull String pid) {
        return node.isValidPID(pid);
    }

    @Nullable
    public Peer getPeer(@NonNull String pid) {
        return node.swarmPeer(pid);
    }

    @NonNull
    public List<String> getSwarmPeers() {
        return node.swarmPeers();
    }

    public boolean isConnected(@NonNull String pid) {
        return node.isConnected(pid);
    }

    public boolean swarmConnect(@NonNull String pid) {
        return node.swarmConnect(pid);
    }

    // a node publishes under its peer ID
    @NonNull
    public String getIpnsName(@NonNull String pid) {
        // Identity mapping; PinManager and PeerAccess build their "/ipns/" links from this.
        return pid;
    }

    @Nullable
    public Cid resolveName(@NonNull String pid) {
        String cid = node.resolve(pid);
        // A null from the node becomes a null Cid.
        return cid == null ? null : new Cid(cid);
    }

    @NonNull
    public Cid addContent(@NonNull byte[] data) {
        return new Cid(node.add(data));
    }

    public void removeContent(@NonNull Cid cid) {
        node.rm(cid.getHash());
    }

    public void publish(@NonNull Cid cid) {
        node.publish(cid.getHash());
    }
}
