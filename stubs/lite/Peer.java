// Stand-in for the node library's Peer (a Go mobile binding that no registry serves): a peer of the swarm.
package lite;

public class Peer {
    private final String address;

    Peer(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
