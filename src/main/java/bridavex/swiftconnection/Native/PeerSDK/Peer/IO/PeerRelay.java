package bridavex.swiftconnection.Native.PeerSDK.Peer.IO;

/**
 * A relay of a peer.
 */
public class PeerRelay {
}
