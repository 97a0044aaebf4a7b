package bridavex.swiftconnection.Native.PeerSDK.Peer.Scheduler;

/**
 * A peer's recording schedule.
 */
public class PeerScheduler {
}
