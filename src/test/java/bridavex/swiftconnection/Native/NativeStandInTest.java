/*
 * Exercises Peer, PeerStream, MediaDispatcher and DateTime on the JVM. Peer.connect is checked
 * against a loopback ServerSocket that plays the DVR, and a closed port checks the failure path. A
 * played stream must call its video listener until it is paused, and DateTime arithmetic must
 * carry across a day boundary. Every Peer, stream and dispatcher a test makes is released at the
 * end of that test.
 */
package bridavex.swiftconnection.Native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

@RunWith(RobolectricTestRunner.class)
public class NativeStandInTest {

    /** Connects through the path cameraName picks and reports whether the DVR accepted. */
    private static boolean connectsAndIsAccepted(String cameraName) throws Exception {
        // Port 0 lets the system pick a free port. connect is called before accept, and the
        // backlog of 1 queues that connection so the handshake can finish first.
        try (ServerSocket dvr = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Peer peer = new Peer();
            boolean connected = peer.connect("127.0.0.1", dvr.getLocalPort(), "admin", "", cameraName, true);
            // Bounds accept at two seconds, so a peer that never dialed fails the test with a
            // timeout instead of hanging it.
            dvr.setSoTimeout(2000);
            try (Socket accepted = dvr.accept()) {
                // The peer is released inside the accepted socket's block, before either socket
                // closes.
                peer.release();
                return connected && accepted.isConnected();
            }
        }
    }

    @Test
    public void peerConnectsThroughTheDvrAndOnvifPaths() throws Exception {
        assertTrue(connectsAndIsAccepted("Maya_Mobile"));
        assertTrue(connectsAndIsAccepted("onvif-camera"));
    }

    @Test
    public void peerFailsOnAClosedPortAndMakesNoStream() throws Exception {
        int closedPort;
        // Binding a socket and closing it at once yields a loopback port with nothing listening on
        // it.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = probe.getLocalPort();
        }
        Peer peer = new Peer();
        PeerStream stream = new PeerStream();
        assertFalse(peer.connect("127.0.0.1", closedPort, "admin", "", "Maya_Mobile", true));
        // With no connection, creating a live stream must fail as well.
        assertFalse(peer.createLiveStream(stream));
        stream.release();
        peer.release();
    }

    @Test
    public void streamListenerIsCalledWhenFramesArriveAndNotAfterPause() throws Exception {
        PeerStream stream = new PeerStream();
        MediaDispatcher dispatcher = new MediaDispatcher(4, 0, null, null);
        // A count of 2 demands at least two frame callbacks within five seconds, not just one.
        CountDownLatch arrived = new CountDownLatch(2);
        // The listener and dispatcher are set before play, so frames from the start of playback
        // reach the latch.
        stream.setVideoArrivedEventListener(sender -> arrived.countDown());
        stream.setDispatcher(dispatcher);
        stream.setActive(0x3);
        assertTrue(stream.play());
        assertTrue(arrived.await(5, TimeUnit.SECONDS));

        CountDownLatch afterPause = new CountDownLatch(1);
        stream.pause();
        // The fresh latch is set after pause, so any call within the next 500 ms would come from a
        // frame delivered after pause.
        stream.setVideoArrivedEventListener(sender -> afterPause.countDown());
        assertFalse(afterPause.await(500, TimeUnit.MILLISECONDS));
        stream.release();
        dispatcher.release();
    }

    @Test
    public void dateTimeAddsSecondsAcrossALeapDay() {
        // Adding 60 seconds to 23:59:30 carries through the minute, hour and day. In a leap year
        // the day after the 28th of the second month is the 29th, so the result must read day 29
        // at 00:00:30.
        DateTime time = new DateTime(2024, 2, 28, 23, 59, 30, null).add(60);
        assertEquals(2024, time.getYear());
        assertEquals(2, time.getMonth());
        assertEquals(29, time.getDay());
        assertEquals(0, time.getHour());
        assertEquals(0, time.getMinute());
        assertEquals(30, time.getSecond());
        // The copy constructor must keep the carried day.
        assertEquals(29, new DateTime(time).getDay());
    }
}
