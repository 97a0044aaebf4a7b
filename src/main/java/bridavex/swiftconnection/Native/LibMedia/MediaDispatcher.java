/*
 * Wraps a native media dispatcher. The constructor allocates a video and an audio byte buffer on
 * the Java side and passes them to nativeInit, together with the GLPanel and the AudioRender. Each
 * decode listener is stored in a field and then handed to a native registration method. release
 * forwards to nativeRelease.
 */
package bridavex.swiftconnection.Native.LibMedia;

import bridavex.swiftconnection.AudioRender;
import bridavex.swiftconnection.GLPanel;
import bridavex.swiftconnection.Native.NativeObject;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class MediaDispatcher extends NativeObject {

    public interface VideoDecodeEventListener {
        void onVideoDecode(MediaDispatcher sender);
    }

    public interface AudioDecodeEventListener {
        void onAudioDecode(MediaDispatcher sender);
    }

    protected VideoDecodeEventListener mVideoDecodeEventListener;
    protected AudioDecodeEventListener mAudioDecodeEventListener;

    public static final String TAG = "__MediaDispatcher__";
    /**
     * The outer length is the constructor's identifier argument, and each entry has three slots.
     * The constructor fills none of these slots, so every innermost array starts as null.
     */
    byte [][][] mVideoBuffer;
    byte []mAudioBuffer;

    public MediaDispatcher(int identifier, int playType, GLPanel glPanel, AudioRender audioRender)
    {
        // For example, identifier 4 gives four entries of three null byte[] slots each, twelve
        // slots in all.
        mVideoBuffer = new byte[identifier][3][];
        // A fixed 8192-byte audio buffer is allocated once per dispatcher.
        mAudioBuffer = new byte[8192];

        // Both buffers must exist before this call, because the same array references are passed
        // into nativeInit.
        nativeInit(identifier, playType, mVideoBuffer, glPanel, mAudioBuffer, audioRender);
    }

    public void release() {
        nativeRelease();
    }

    /**
     * The listener is stored in the field first and only then passed to native registration. A
     * null listener is not rejected here.
     */
    public void setVideoDecodeEventListener(VideoDecodeEventListener l) {
        mVideoDecodeEventListener = l;
        addVideoDecodeEventListener(l);
    }

    public void setAudioDecodeEventListener(AudioDecodeEventListener l) {
        mAudioDecodeEventListener = l;
        addAudioDecodeEventListener(l);
    }


    protected native void nativeInit(int identifier, int playType, byte[][][] videoBuffer, GLPanel glPanel,
                                           byte[] audioBuffer, AudioRender audioRender);
    protected native void nativeRelease();

    protected native void addVideoDecodeEventListener(VideoDecodeEventListener l);
    protected native void addAudioDecodeEventListener(AudioDecodeEventListener l);

    public native void setGLView(GLPanel glPanel);
    public native void setAudioRender(AudioRender audioRender);
    public native void setHQ(int hq);
    public native DateTime getVideoTimeStamp(int id);

}
