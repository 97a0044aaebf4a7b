package bridavex.swiftconnection.Native.PeerSDK.Peer.Recorder;

/**
 * A peer's recorder.
 */
public class PeerRecorder {
}
