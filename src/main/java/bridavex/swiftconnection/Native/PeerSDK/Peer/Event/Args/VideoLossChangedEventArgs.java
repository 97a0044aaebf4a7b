package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

/**
 * Arguments of a video-loss event.
 */
public class VideoLossChangedEventArgs {
}
