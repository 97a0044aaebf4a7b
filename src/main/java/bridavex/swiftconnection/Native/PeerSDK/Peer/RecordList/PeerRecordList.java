package bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList;

/**
 * A peer's list of recordings.
 */
public class PeerRecordList {
}
