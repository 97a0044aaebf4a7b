package bridavex.swiftconnection.Native.PeerSDK.Peer.HDDList;

/**
 * A disk of a peer.
 */
public class PeerHDD {
}
