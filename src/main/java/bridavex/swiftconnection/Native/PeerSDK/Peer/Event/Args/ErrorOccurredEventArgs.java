package bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args;

/**
 * Arguments of an error event.
 */
public class ErrorOccurredEventArgs {
}
