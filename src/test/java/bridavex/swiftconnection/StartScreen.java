/*
 * Runs DriveActivity or DisplayActivity by hand and prints their visible state to standard output.
 * drive answers the sign-in request the activity starts, with a result chosen by a system
 * property. display opens a loopback listener on the given port and starts the display with
 * connection extras taken from system properties. It then gives the renderer a surface size, lets
 * about a second of main-looper work run, draws one frame and lists the channels that had frames.
 * Both end in printScreen, which reads the newest dialog and toast that Robolectric recorded.
 */
package bridavex.swiftconnection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import bridavex.swiftconnection.drive.DriveActivity;

/**
 * Starts one screen under Robolectric, the app's host here, and prints what it shows and what it
 * asked of the host. Run by the README's start commands; not a test, and the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    /**
     * Runs every task queued on the main looper, so results and posted UI work take effect before
     * the screen is read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printScreen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an AlertDialog that is still showing is printed; a dismissed one is passed over.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("shows dialog: " + shadowOf(dialog).getTitle());
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().length() > 0)
                System.out.println("  message: " + message.getText());
            // The negative button is printed before the positive one, and a button with empty text
            // is skipped.
            for (int which : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getText().length() > 0)
                    System.out.println("  button: " + button.getText());
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // The finishing flag shows whether the screen closed itself.
        System.out.println("finishing: " + activity.isFinishing());
    }

    /** -Dsignin=ok|cancel plays Google's sign-in screen. */
    @Test
    public void drive() {
        Activity activity = Robolectric.buildActivity(DriveActivity.class).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("asked the host: " + signIn.intent + " for result " + signIn.requestCode);
        // Any value but "cancel", including no property at all, answers with RESULT_OK.
        boolean ok = !"cancel".equals(System.getProperty("signin"));
        shadowOf(activity).receiveResult(signIn.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        idle();
        printScreen(activity);
    }

    /** -Dport, -Dchannel, -Dmethod, -Duser, -Dpassword: the DVR, which this start plays on 127.0.0.1:port. */
    @Test
    public void display() throws Exception {
        int port = Integer.getInteger("port", 8670);
        // This method never calls accept, so the backlog of 50 only queues the display's
        // connections. The try block closes the listener after the activity is torn down.
        try (ServerSocket dvr = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisplayActivity.class)
                    .putExtra("name", "dvr").putExtra("host", "127.0.0.1").putExtra("port", port)
                    .putExtra("user", System.getProperty("user", "admin"))
                    .putExtra("password", System.getProperty("password", ""))
                    .putExtra("channel", Integer.getInteger("channel", 4))
                    .putExtra("method", System.getProperty("method", "Maya_Mobile"));
            ActivityController<DisplayActivity> controller = Robolectric.buildActivity(DisplayActivity.class, intent).setup();
            DisplayActivity activity = controller.get();
            // The panel is taken as the first child of the content view.
            GLPanel panel = (GLPanel) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            // Called by hand with the panel's size, so the renderer has its size before the frame
            // drawn below.
            panel.mRender.onSurfaceChanged(null, panel.getWidth(), panel.getHeight());
            // Fifty rounds of idling plus a 20 ms sleep give background work about one second to
            // post back to the main thread.
            for (int i = 0; i < 50; i++) {
                idle();
                Thread.sleep(20);
            }
            // Draws one frame with whatever frames arrived during that second.
            panel.mRender.onDrawFrame(null);
            Preference preference = activity.getPreference();
            System.out.println("panel: " + panel.getWidth() + "x" + panel.getHeight()
                    + ", layout of " + preference.getDivide() + " cells, page " + preference.getVisualID()
                    + ", video mask 0x" + Integer.toHexString(preference.getVideoChbits())
                    + ", audio mask 0x" + Integer.toHexString(preference.getAudioChBits()));
            StringBuilder frames = new StringBuilder();
            // The video list is read under the renderer's own lock, so it cannot change while it
            // is walked.
            panel.mRender.mLock.lock();
            for (GLHandle.GLVideo video : panel.mRender.mHandle.video)
                frames.append(' ').append(video.id).append(video.shouldGenTexture ? "" : " (drawn)");
            panel.mRender.mLock.unlock();
            System.out.println("channels with frames:" + frames);
            printScreen(activity);
            // Tears the activity down before the listener closes.
            controller.pause().stop().destroy();
        }
    }
}
