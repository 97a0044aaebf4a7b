package bridavex.swiftconnection.Native.PeerSDK.Peer.IO;

/**
 * A peer's pan-tilt-zoom control.
 */
public class PeerPTZ {
}
