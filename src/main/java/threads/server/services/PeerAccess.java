/*
 * Builds gateway links by string concatenation. For gateway G, a pid P gives "G/ipns/P", and a
 * content id C gives "G/ipfs/C". No separator is added, so a trailing slash in the resource would
 * produce a double slash.
 */
package threads.server.services;

import android.content.Context;

import androidx.annotation.NonNull;

import threads.server.node.NodeManager;

public class PeerAccess {

    @NonNull
    public static String create(@NonNull Context context, @NonNull String pid) {
        return GatewayUrls.getGateway(context) + "/ipns/" + NodeManager.getInstance(context).getIpnsName(pid);
    }

    @NonNull
    public static String getAddresses(@NonNull Context context, @NonNull String cid) {
        return GatewayUrls.getGateway(context) + "/ipfs/" + cid;
    }
}
