package bridavex.swiftconnection.Native.PeerSDK.Peer.LogList;

/**
 * An entry of a peer's log.
 */
public class PeerLog {
}
