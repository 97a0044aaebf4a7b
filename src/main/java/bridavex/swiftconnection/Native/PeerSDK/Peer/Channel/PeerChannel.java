package bridavex.swiftconnection.Native.PeerSDK.Peer.Channel;

/**
 * A channel of a peer.
 */
public class PeerChannel {
}
