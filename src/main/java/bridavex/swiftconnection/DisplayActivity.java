/*
 * Runs the blocking connect on a background thread and hands its result to the main thread, where
 * onConnected builds the audio render, stream and dispatcher in that order and starts playback.
 * The mEvent handler then applies each layout change to that stream; until the stream exists it
 * only resets the zoom. mConnectDone decides who releases the Peer: onDestroy once the connect has
 * returned, otherwise onConnected when it finds the activity already destroyed. All of these
 * fields are touched only on the main thread.
 */
package bridavex.swiftconnection;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.drive.AlertFragment;

/**
 * Live view of one DVR. Its Intent carries the DVR list's fields (name, host, port, user, password,
 * channel, method); it connects a Peer off the main thread, then plays the live stream on a GLPanel
 * through a MediaDispatcher, with the channels of the current layout.
 */
public class DisplayActivity extends FragmentActivity {

    private static final String TAG = "__DisplayActivity__";

    /** Sent by Visuals: arg1 is the new video channel mask, arg2 the audio mask. */
    static final int MSG_NEXT_VISUAL = 37;

    private Preference mPreference;
    private GLPanel mGLPanel;
    private Peer mPeer;
    private PeerStream mStream;
    private MediaDispatcher mDispatcher;
    private AudioRender mAudioRender;
    /**
     * The DVR's channel count, from the Intent's "channel" extra (1 when absent); it sizes both
     * the panel and the dispatcher.
     */
    private int mChannels;
    /** Set on the main thread once the connect thread has returned; until then the Peer is in use. */
    private boolean mConnectDone;

    private final Handler mEvent = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_NEXT_VISUAL)
                return;
            // The zoom is dropped before the stream check, so a layout change ends the zoom even
            // while still connecting.
            mGLPanel.resetZoom();
            if (mStream == null)
                return;
            mStream.setActive(msg.arg1);
            // A nonzero audio mask attaches the render and zero detaches it; for example a 2x2
            // page sends arg2 = 0 and audio stops.
            mDispatcher.setAudioRender(msg.arg2 != 0 ? mAudioRender : null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreference = new Preference(this);

        Intent intent = getIntent();
        mChannels = intent.getIntExtra("channel", 1);
        mGLPanel = new GLPanel(this, mChannels, mPreference.isNativeRender());
        setContentView(mGLPanel);

        final String host = intent.getStringExtra("host");
        final int port = intent.getIntExtra("port", 0);
        final String user = intent.getStringExtra("user");
        final String password = intent.getStringExtra("password");
        final String method = intent.getStringExtra("method");
        final Peer peer = new Peer();
        mPeer = peer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The result reaches onConnected through runOnUiThread, so every later change to
                // the activity's state happens on the main thread.
                final boolean connected = peer.connect(host, port, user, password, method, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnected(connected);
                    }
                });
            }
        }, "connect").start();
    }

    private void onConnected(boolean connected) {
        mConnectDone = true;
        // A destroyed activity found here means onDestroy ran while mConnectDone was still false
        // and skipped the Peer, so the Peer is released here.
        if (isDestroyed()) {
            mPeer.release();
            return;
        }
        if (!connected) {
            Log.e(TAG, "[onConnected] connect failed");
            // The screen may have been left by now: the alert then shows when it comes back.
            getSupportFragmentManager().beginTransaction()
                    .add(AlertFragment.newInstance(getString(R.string.app_name), getString(R.string.connecterr)),
                            AlertFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
            return;
        }
        // The render is made even when the stored audio mask is 0, so a later message 37 can
        // attach it without building one.
        mAudioRender = new AudioRender();
        mStream = new PeerStream();
        mDispatcher = new MediaDispatcher(mChannels, 0, mGLPanel,
                mPreference.getAudioChBits() != 0 ? mAudioRender : null);
        mStream.setDispatcher(mDispatcher);
        // The stream is bound to the peer before its mask is set and it plays; the first video
        // mask is the one stored in the Preference.
        mPeer.createLiveStream(mStream);
        mStream.setActive(mPreference.getVideoChbits());
        mStream.play();
    }

    public Preference getPreference() {
        return mPreference;
    }

    public Handler getEvent() {
        return mEvent;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-null stream means onConnected made the dispatcher and audio render too, since it
        // creates all three together.
        if (mStream != null) {
            mStream.release();
            mDispatcher.release();
            mAudioRender.release();
        }
        if (mConnectDone)
            mPeer.release();
    }
}
