package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

/**
 * Arguments of a backup's progress event.
 */
public class ProgressChangedEventArgs {
}
