package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

/**
 * Arguments of a motion event.
 */
public class VideoMotionChangedEventArgs {
}
