package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

/**
 * Arguments of a stream's completed event.
 */
public class CompletedEventArgs {
}
