/*
 * Robolectric tests that drive DisplayActivity from start to finish against a loopback listening
 * socket that takes the DVR's place. Each test starts the activity through start, gives the panel
 * a surface through either the GL path or the native path, then runs the main looper until frames,
 * layout masks, dialogs or snapshot files appear. Frames are observed by reading the renderer's
 * GLHandle entries under its lock, and drawn geometry through the quads the viewport GL shadow
 * records. Shared static state is reset around each test: the audio listener and the recorded
 * quads in setup, the activity's lifecycle and the socket in teardown.
 */
package bridavex.swiftconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {

    private ServerSocket dvr;
    private ActivityController<DisplayActivity> controller;
    /**
     * Counts every AudioTrack write Robolectric records; the audio test expects writes only after
     * single view is chosen.
     */
    private final AtomicInteger audioWrites = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener =
            (track, audioData, format) -> audioWrites.incrementAndGet();

    @Before
    public void listenAsTheDvr() throws Exception {
        // Port 0 picks a free port; a loopback socket with a backlog of 50 lets the TCP connect
        // complete without an accept.
        dvr = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ShadowAudioTrack.addAudioDataListener(audioListener);
        // Drops quads recorded by earlier tests, since the shadow keeps them statically.
        ShadowViewportGLES20.takeQuads();
    }

    @After
    public void close() throws Exception {
        // Ending the lifecycle runs onDestroy, which releases the stream, dispatcher, audio render
        // and Peer before the socket closes.
        if (controller != null)
            controller.pause().stop().destroy();
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        dvr.close();
    }

    private DisplayActivity start(int channels, int port, boolean nativeRender) {
        // Stored before the activity exists, because DisplayActivity reads isNativeRender only
        // once, when it builds the GLPanel.
        new Preference(RuntimeEnvironment.getApplication()).setNativeRender(nativeRender);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                .putExtra("name", "shop").putExtra("host", "127.0.0.1").putExtra("port", port)
                .putExtra("user", "admin").putExtra("password", "").putExtra("channel", channels)
                .putExtra("method", "Maya_Mobile");
        // setup() runs create, start and resume and makes the activity visible, which lays out the
        // panel and triggers onSizeChanged.
        controller = Robolectric.buildActivity(DisplayActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for five seconds at most. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of spinning forever.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling each round lets runOnUiThread posts and handler messages run, and the sleep
            // gives the background threads time to move on.
            idle();
            Thread.sleep(20);
        }
    }

    /** Lets frames of the old mask already under way land, then drops all frames. */
    private static void dropFrames(GLPanel panel) throws InterruptedException {
        idle();
        Thread.sleep(250);
        if (panel.mNativeRender != null)
            panel.mNativeRender.flush();
        else
            panel.mRender.flush();
    }

    private static GLPanel panel(DisplayActivity activity) {
        // setContentView makes the panel the content view's only child.
        return (GLPanel) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Set<Integer> channelsWithFrames(ReentrantLock lock, GLHandle handle) {
        Set<Integer> channels = new TreeSet<>();
        // The lock is taken as the renderers take it, so handle.video doesn't change while it is
        // iterated.
        lock.lock();
        try {
            for (GLHandle.GLVideo video : handle.video)
                channels.add(video.id);
        } finally {
            lock.unlock();
        }
        return channels;
    }

    private static Set<Integer> framesOf(GLPanel panel) {
        return panel.mNativeRender != null
                ? channelsWithFrames(panel.mNativeRender.mLock, panel.mNativeRender.mHandle)
                : channelsWithFrames(panel.mRender.mLock, panel.mRender.mHandle);
    }

    /** Waits for frames of exactly these channels, then checks no other channel follows. */
    private static void assertFramesOnlyOf(GLPanel panel, Integer... channels) throws InterruptedException {
        Set<Integer> expected = new TreeSet<>(java.util.Arrays.asList(channels));
        waitFor(() -> framesOf(panel).containsAll(expected));
        // The pause gives any extra channel time to appear before the exact comparison.
        Thread.sleep(300);
        assertEquals(expected, framesOf(panel));
    }

    /** Plays the GL thread once the panel has its size. */
    private static GLPanel glPanelWithSurface(DisplayActivity activity) {
        GLPanel panel = panel(activity);
        // The renderer's callbacks are called directly with null GL arguments, since Robolectric
        // runs no GL thread.
        panel.mRender.onSurfaceCreated(null, null);
        panel.mRender.onSurfaceChanged(null, panel.getWidth(), panel.getHeight());
        return panel;
    }

    /** Gives the panel a surface through its callbacks, as Android would (Robolectric's holder has none). */
    private static GLPanel nativePanelWithSurface(DisplayActivity activity) {
        GLPanel panel = panel(activity);
        Surface surface = new Surface(new SurfaceTexture(0));
        // The proxy answers every method with the surface, which serves getSurface.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> surface);
        panel.surfaceCreated(holder);
        panel.surfaceChanged(holder, PixelFormat.RGBA_8888, panel.getWidth(), panel.getHeight());
        return panel;
    }

    @Test
    public void fourChannelsShowTheLayoutsChannelsAndDrawAFrame() throws Exception {
        GLPanel panel = glPanelWithSurface(start(4, dvr.getLocalPort(), false));

        assertFramesOnlyOf(panel, 0, 1, 2, 3);
        // Frames of channels 0 to 3 come from the default 2x2 page, and a single onDrawFrame must
        // create the textures of every channel.
        panel.mRender.onDrawFrame(null);

        for (GLHandle.GLVideo video : panel.mRender.mHandle.video)
            assertFalse("channel " + video.id + " not drawn", video.shouldGenTexture);
    }

    @Test
    public void layoutChangesReachTheStreamAndAudioFollowsOnlySingleView() throws Exception {
        DisplayActivity activity = start(16, dvr.getLocalPort(), false);
        GLPanel panel = glPanelWithSurface(activity);
        Visuals visuals = panel.getVisuals();
        Preference preference = activity.getPreference();
        assertFramesOnlyOf(panel, 0, 1, 2, 3);

        // From page 0 of 2x2, single view shows channel 0, so both the video and the audio mask
        // become 1.
        visuals.next1x1Visual();
        assertEquals(1, preference.getVideoChbits());
        assertEquals(1, preference.getAudioChBits());
        dropFrames(panel);
        assertFramesOnlyOf(panel, 0);

        // Page 2 of 2x2 holds channels 8 to 11, giving 0xF00, and audio is off outside single
        // view.
        visuals.next2x2Visual(2);
        assertEquals(0xF00, preference.getVideoChbits());
        assertEquals(0, preference.getAudioChBits());
        dropFrames(panel);
        assertFramesOnlyOf(panel, 8, 9, 10, 11);

        // 4x4 shows all 16 channels, so the mask is 0xFFFF.
        visuals.next4x4Visual();
        assertEquals(0xFFFF, preference.getVideoChbits());
        assertEquals(0, preference.getAudioChBits());

        // Single view of channel 5 makes both masks 1 << 5 = 0x20.
        visuals.next1x1Visual(5);
        assertEquals(1 << 5, preference.getVideoChbits());
        assertEquals(1 << 5, preference.getAudioChBits());
        dropFrames(panel);
        assertFramesOnlyOf(panel, 5);
    }

    @Test
    public void sixteenChannelsPullTheLast3x3PageBack() throws Exception {
        DisplayActivity activity = start(16, dvr.getLocalPort(), false);
        GLPanel panel = glPanelWithSurface(activity);
        Visuals visuals = panel.getVisuals();
        Preference preference = activity.getPreference();

        // From page 3 of 2x2 (channels 12 to 15), 3x3 goes to its page 1, which would run past
        // channel 15, so it starts at 16 - 9 = 7 instead: mask 0xFF80, channels 7 to 15.
        visuals.next2x2Visual(3);
        visuals.next3x3Visual();
        assertEquals(1, preference.getVisualID());
        assertEquals(0xFF80, preference.getVideoChbits());
        View[] views = visuals.getView();
        assertEquals(7, views[0].Channel());
        assertEquals(15, views[8].Channel());
        dropFrames(panel);
        assertFramesOnlyOf(panel, 7, 8, 9, 10, 11, 12, 13, 14, 15);

        // The next 3x3 page wraps to page 0: channels 0 to 8, mask 0x1FF.
        visuals.next3x3Visual();
        assertEquals(0, preference.getVisualID());
        assertEquals(0x1FF, preference.getVideoChbits());
    }

    @Test
    public void aStoredDivideWithNoLayoutNeitherCrashesNorHangs() throws Exception {
        DisplayActivity activity = start(16, dvr.getLocalPort(), false);
        Visuals visuals = panel(activity).getVisuals();
        Preference preference = activity.getPreference();

        // Divide 2 matches no layout, yet next1x1Visual must still work and set mask 1.
        preference.setDivide(2);
        visuals.next1x1Visual();
        assertEquals(1, preference.getVideoChbits());

        preference.setDivide(2);
        // getVisual runs on a daemon thread, so a hang fails the 2-second get with a timeout
        // instead of keeping the JVM alive; the call must return null.
        FutureTask<Visual> visual = new FutureTask<>(visuals::getVisual);
        Thread caller = new Thread(visual);
        caller.setDaemon(true);
        caller.start();
        assertNull(visual.get(2, TimeUnit.SECONDS));
    }

    @Test
    public void aFrameOfAnUnknownFormatIsRefusedAndLeavesTheLockFree() throws Exception {
        GLPanel panel = glPanelWithSurface(start(4, dvr.getLocalPort(), false));
        // Format 3 is refused by either renderer: no lock may stay held and no entry for channel 7
        // may be created.
        assertFalse(panel.beginVideo(7, 160, 120, 3, new byte[3][], new int[3]));
        assertFalse(panel.mRender.mLock.isHeldByCurrentThread());
        assertEquals(-1, panel.mRender.mHandle.FindVideo(7));
        // Ends the GL activity before starting the native one; the teardown ends the second.
        controller.pause().stop().destroy();

        panel = nativePanelWithSurface(start(4, dvr.getLocalPort(), true));
        assertFalse(panel.beginVideo(7, 160, 120, 3, new byte[3][], new int[3]));
        assertFalse(panel.mNativeRender.mLock.isHeldByCurrentThread());
        assertEquals(-1, panel.mNativeRender.mHandle.FindVideo(7));
    }

    @Test
    public void aOnePlaneFrameIsUploadedAsRgbaOverItsWholeTexture() throws Exception {
        NativeGLRender render = nativePanelWithSurface(start(4, dvr.getLocalPort(), true)).mNativeRender;
        byte[][] planes = new byte[3][];
        int[] strides = new int[3];
        // mLock is held across the three calls, as the renderers hold it around mHandle; being
        // reentrant, it can be taken again inside them.
        render.mLock.lock();
        try {
            // Format 1 is a single plane, so beginVideo fills only planes[0] and strides[0].
            assertTrue(render.beginVideo(7, 100, 50, 1, planes, strides));
            render.endVideo(7);
            render.presentTexture(render.mHandle.FindVideo(7), new View(7, 0, 0, 100, 50));
        } finally {
            render.mLock.unlock();
        }
        // 100x50 pads to a 128x64 texture of four bytes a texel.
        assertEquals(128 * 4, strides[0]);
        int[] upload = ShadowViewportGLES20.lastUpload;
        assertEquals(GLES20.GL_RGBA, upload[0]);
        // The upload is width times height times 4 bytes of the padded texture, and it matches the
        // plane's length, so the whole texture is sent.
        assertEquals(upload[1] * upload[2] * 4, upload[3]);
        assertEquals(planes[0].length, upload[3]);
    }

    @Test
    public void aPortWhereNothingListensShowsTheErrorAndEnds() throws Exception {
        int port = dvr.getLocalPort();
        // With the listener closed, the connect fails and onConnected takes the alert path.
        dvr.close();
        DisplayActivity activity = start(4, port, false);

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.connecterr),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The alert's positive button finishes the activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aConnectFailingAfterTheScreenIsLeftShowsTheErrorWhenItComesBack() throws Exception {
        int port = dvr.getLocalPort();
        dvr.close();
        new Preference(RuntimeEnvironment.getApplication()).setNativeRender(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                .putExtra("host", "127.0.0.1").putExtra("port", port).putExtra("channel", 4)
                .putExtra("method", "Maya_Mobile");
        // The connect's answer waits in the main looper until the screen has been left.
        controller = Robolectric.buildActivity(DisplayActivity.class, intent).create().start().resume()
                .pause().stop();
        // waitFor idles the looper, so onConnected runs while the activity is stopped; the
        // fragment is committed with state loss allowed, but its dialog isn't shown yet.
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("AlertFragment") != null);
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Returning to the foreground shows the dialog.
        controller.start().resume();
        idle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void nativeRenderingDrawsTheShownChannels() throws Exception {
        GLPanel panel = nativePanelWithSurface(start(4, dvr.getLocalPort(), true));

        // The surface callbacks must have made the native renderer ready.
        assertTrue(panel.mNativeRender.isReady());
        assertFramesOnlyOf(panel, 0, 1, 2, 3);
        // No onDrawFrame is called by hand here: the native renderer draws on its own, so the test
        // waits until every entry's textures have been made.
        waitFor(() -> {
            panel.mNativeRender.mLock.lock();
            try {
                for (GLHandle.GLVideo video : panel.mNativeRender.mHandle.video)
                    if (video.shouldGenTexture)
                        return false;
                return true;
            } finally {
                panel.mNativeRender.mLock.unlock();
            }
        });
    }

    @Test
    public void snapshotSavesTheNextFrameAsPngOrJpeg() throws Exception {
        DisplayActivity activity = start(4, dvr.getLocalPort(), true);
        GLPanel panel = nativePanelWithSurface(activity);
        ICatchScreenshotConfig config = new ICatchScreenshotConfig();
        config.m_sFileDir = "Pic";
        config.m_sFileSubDir = "shots";
        config.m_sFileName = "shop";
        config.m_nFileNumber = 7;
        config.m_sFileExt = ".png";
        config.m_nFileCompression = 90;
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "shots");

        // Number 7 with ".png" writes shots/shop7.png under the app's external Pictures folder
        // ("Pic") and advances the number to 8.
        panel.DoSnapShot(config);
        waitFor(() -> config.m_nFileNumber == 8 && new File(folder, "shop7.png").length() > 0);
        config.m_sFileExt = ".jpg";
        // Only the extension changes to ".jpg", which switches the encoder; the file takes the
        // advanced number 8.
        panel.DoSnapShot(config);
        waitFor(() -> config.m_nFileNumber == 9 && new File(folder, "shop8.jpg").length() > 0);

        // The leading bytes, read big-endian by header, are compared with the PNG and JPEG file
        // signatures.
        assertEquals(0x89504E47, header(new File(folder, "shop7.png"), 4));
        assertEquals(0xFFD8, header(new File(folder, "shop8.jpg"), 2));
    }

    private static int header(File file, int bytes) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            int value = 0;
            for (int i = 0; i < bytes; i++)
                value = value << 8 | in.read();
            return value;
        }
    }

    private static MotionEvent touch(int action, float... xy) {
        // Coordinates come in x, y pairs, one pair per pointer.
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Each pointer's id equals its index; meta and button state are 0, both precisions 1, and
        // the rest 0.
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The video quads drawn from now on, each as its left, top, right and bottom. */
    private static float[] nextVideoQuad(boolean zoomed) throws InterruptedException {
        float[][] found = new float[1][];
        // Discards quads drawn before this call, so only later frames count.
        ShadowViewportGLES20.takeQuads();
        waitFor(() -> {
            for (float[] quad : ShadowViewportGLES20.takeQuads()) {
                // An edge outside clip space [-1, 1], with a small tolerance, means the quad is
                // zoomed past the viewport.
                boolean beyond = quad[18] < -1.001f || quad[0] > 1.001f;
                // Requiring the left edge at or past -1 keeps only the full-width single view: -2
                // when zoomed 2x, -1 when not.
                if (beyond == zoomed && quad[18] <= -0.999f) {
                    found[0] = new float[]{quad[18], quad[19], quad[0], quad[1]};
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Spreads two fingers from 80 to 160 pixels apart about the panel's centre. */
    private static void pinchOutAtTheCentre(GLPanel panel) {
        float y = panel.getHeight() / 2f;
        float cx = panel.getWidth() / 2f;
        // onTouchEvent ignores this one-finger DOWN, because it needs two pointers.
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx - 40, y));
        // The second finger is at index 1; its span of 80 becomes the pinch baseline at zoom 1.
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                cx - 40, y, cx + 40, y));
        // A span of 160 over the baseline of 80 gives zoom 2.
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx - 80, y, cx + 80, y));
    }

    @Test
    public void pinchInSingleViewZoomsUntilTheLayoutChanges() throws Exception {
        DisplayActivity activity = start(4, dvr.getLocalPort(), true);
        GLPanel panel = nativePanelWithSurface(activity);
        panel.getVisuals().next1x1Visual(0);
        idle();
        int width = panel.getWidth();
        // The test takes the single view's height as three quarters of the panel width.
        int cellHeight = width * 3 / 4;
        pinchOutAtTheCentre(panel);

        assertTrue(panel.isZoomable());
        // The midpoint x is width/2, and with w = width/2 the rectangle's left is width/2 -
        // width/4 = width/4.
        assertEquals(width / 4f, panel.zoomView().left, 0.5f);
        // The midpoint y, shifted into the view's coordinates, is cellHeight/2, so top =
        // cellHeight/2 - cellHeight/4.
        assertEquals(cellHeight / 4f, panel.zoomView().top, 0.5f);
        assertEquals(width / 2f, panel.zoomView().width(), 0.5f);
        // Twice the size about the centre: the view's quad spans [-2, 2] across and down.
        float[] quad = nextVideoQuad(true);
        assertEquals(-2f, quad[0], 0.02f);
        assertEquals(2f, quad[1], 0.02f);
        assertEquals(2f, quad[2], 0.02f);
        assertEquals(-2f, quad[3], 0.02f);

        // The layout change sends message 37, whose handler resets the zoom.
        panel.getVisuals().next2x2Visual(0);
        idle();
        assertFalse(panel.isZoomable());
        nextVideoQuad(false);
    }

    @Test
    public void zoomStaysInSingleViewWhenTheSplitPageShowsTheSameChannel() throws Exception {
        DisplayActivity activity = start(9, dvr.getLocalPort(), true);
        GLPanel panel = nativePanelWithSurface(activity);
        panel.getVisuals().next1x1Visual(8);
        idle();
        pinchOutAtTheCentre(panel);
        assertTrue(panel.isZoomable());

        // Page 2 of 2x2 shows channel 8 alone: the mask stays 0x100, so no message 37 goes out.
        panel.getVisuals().next2x2Visual();
        idle();
        assertEquals(0x100, activity.getPreference().getVideoChbits());
        // The zoom still ends here, because isZoomable also requires divide 1.
        assertFalse(panel.isZoomable());
        nextVideoQuad(false);
    }

    @Test
    public void audioPlaysInSingleViewOnly() throws Exception {
        DisplayActivity activity = start(4, dvr.getLocalPort(), true);
        GLPanel panel = nativePanelWithSurface(activity);
        assertFramesOnlyOf(panel, 0, 1, 2, 3);
        // 2x2 leaves the audio mask at 0, so nothing has been written yet.
        assertEquals(0, audioWrites.get());

        // Single view sets bit 1 of the audio mask; message 37 attaches the AudioRender and writes
        // follow.
        panel.getVisuals().next1x1Visual(1);
        idle();
        waitFor(() -> audioWrites.get() > 0);
    }
}
