/*
 * Tries to connect the local node to one peer, named by id in the work input, and records the
 * outcome in the peer store as connected or disconnected. It then records whether the peer's IPNS
 * name resolves, which marks the peer as having content. getWork builds the request that carries
 * the id.
 */
package threads.server.work;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Objects;

import threads.server.core.peers.PeerStore;
import threads.server.node.NodeManager;

public class UserConnectWorker extends Worker {
    private static final String PID = "pid";

    public UserConnectWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    public static OneTimeWorkRequest getWork(@NonNull String pid) {
        Data data = new Data.Builder().putString(PID, pid).build();
        return new OneTimeWorkRequest.Builder(UserConnectWorker.class).setInputData(data).build();
    }

    @NonNull
    @Override
    public Result doWork() {
        // A request built without getWork carries no pid, and requireNonNull then throws, failing
        // the work.
        String pid = Objects.requireNonNull(getInputData().getString(PID));
        NodeManager nodeManager = NodeManager.getInstance(getApplicationContext());
        PeerStore peerStore = PeerStore.getInstance(getApplicationContext());
        if (nodeManager.swarmConnect(pid)) {
            peerStore.setConnected(pid);
        } else {
            peerStore.setDisconnected(pid);
        }
        // Checked after the connect attempt whatever its result, so a peer can be disconnected yet
        // still marked as having content.
        peerStore.setContent(pid, nodeManager.resolveName(nodeManager.getIpnsName(pid)) != null);
        return Result.success();
    }
}
