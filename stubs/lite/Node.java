// Stand-in for the node library's Node (a Go mobile binding that no registry serves). Its network is this
// process: every Node that is alive here is reachable and connected to every other one, until stop().
package lite;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Node {
    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final Map<String, Node> NETWORK = new ConcurrentHashMap<>();
    private final String peerID;
    private final String address;
    private final Map<String, byte[]> blocks = new ConcurrentHashMap<>();
    private volatile String record;

    public Node(String peerID, String address) {
        this.peerID = peerID;
        this.address = address;
        NETWORK.put(peerID, this);
    }

    /**
     * Unlike a libp2p peer ID, which encodes a public key, this is the fixed prefix plus 44 random
     * base58 characters, so it decodes to no key; isValidPID still accepts it.
     */
    public static String newPeerID() {
        SecureRandom random = new SecureRandom();
        StringBuilder pid = new StringBuilder("12D3KooW");
        for (int i = 0; i < 44; i++) {
            pid.append(BASE58.charAt(random.nextInt(BASE58.length())));
        }
        return pid.toString();
    }

    public String getPeerID() {
        return peerID;
    }

    public void stop() {
        NETWORK.remove(peerID, this);
    }

    public boolean isValidPID(String pid) {
        for (char c : pid.toCharArray()) {
            if (BASE58.indexOf(c) < 0) {
                return false;
            }
        }
        return (pid.startsWith("Qm") && pid.length() == 46)
                || (pid.startsWith("12D3KooW") && pid.length() == 52);
    }

    public List<String> swarmPeers() {
        List<String> peers = new ArrayList<>(NETWORK.keySet());
        peers.remove(peerID);
        return peers;
    }

    public Peer swarmPeer(String pid) {
        Node node = pid.equals(peerID) ? null : NETWORK.get(pid);
        return node == null ? null : new Peer(node.address);
    }

    public boolean isConnected(String pid) {
        return swarmPeer(pid) != null;
    }

    public boolean swarmConnect(String pid) {
        return isConnected(pid);
    }

    public String add(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            byte[] multihash = new byte[digest.length + 2];
            multihash[0] = 0x12;
            multihash[1] = 0x20;
            System.arraycopy(digest, 0, multihash, 2, digest.length);
            String cid = base58(multihash);
            blocks.put(cid, data.clone());
            return cid;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // the block from this node or from any node of the network
    public byte[] cat(String cid) {
        byte[] data = blocks.get(cid);
        for (Node node : NETWORK.values()) {
            data = data == null ? node.blocks.get(cid) : data;
        }
        return data;
    }

    public void rm(String cid) {
        blocks.remove(cid);
    }

    public void publish(String cid) {
        record = cid;
    }

    public String resolve(String pid) {
        Node node = NETWORK.get(pid);
        return node == null ? null : node.record;
    }

    // the multihash starts with 0x12, so there are no leading zero bytes to write as '1'
    private static String base58(byte[] data) {
        StringBuilder digits = new StringBuilder();
        BigInteger number = new BigInteger(1, data);
        BigInteger base = BigInteger.valueOf(58);
        while (number.signum() > 0) {
            BigInteger[] division = number.divideAndRemainder(base);
            digits.append(BASE58.charAt(division[1].intValue()));
            number = division[0];
        }
        return digits.reverse().toString();
    }
}
