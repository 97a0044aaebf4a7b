/*
 * Native-backed media stream. The constructor resets firstFrameGot and connectStatus and then
 * calls nativeInit with a device type; the no-argument constructor uses the DVR id. Playback,
 * seeking, speed, download limits, channel masking, backup and the link to a MediaDispatcher are
 * native methods. The error, backup-progress, completed, video-arrived and audio-arrived hooks are
 * native overrides, so those five NativeBaseObject setters reach native code.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer.Stream;

import bridavex.swiftconnection.DeviceType;
import bridavex.swiftconnection.Native.LibMedia.MediaDispatcher;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class PeerStream extends NativeBaseObject {

    /**
     * Stream codes run from 0 to 3, separate from Peer.ConnectStatus's 10 to 13. A stream's
     * connectStatus therefore never equals a Peer status constant.
     */
    public class StreamConntectStatus {
        public static final int None = 0;
        public static final int Prepare = 1;
        public static final int Streaming = 2;
        public static final int Error = 3;
    }

    /**
     * Both public fields are set only in the constructor within this class: false and None (0).
     */
    public boolean firstFrameGot;
    public int connectStatus;  // one of StreamConntectStatus

    public PeerStream(int deviceType) {
        firstFrameGot = false;
        connectStatus = StreamConntectStatus.None;
        nativeInit(deviceType);
    }

    public PeerStream() {
        this(DeviceType.DVR.getId());
    }

    public void release() {
        nativeRelease();
    }

    /**
     * Public wrapper that forwards to the protected native deleteListener.
     */
    public void deleteStreamListener() {
        deleteListener();
    }

    protected native void deleteListener();

    public native int getAvailable();
    public native boolean dispose();

    public native boolean play();
    public native boolean pause();
    public native boolean step();
    public native boolean setSpeed(double speed);
    public native double getSpeed();
    public native boolean getCanSeek();
    public native boolean seek(DateTime date);
    public native boolean setDownloadLimit(long limit);
    public native long getDownloadLimit();
    public native long getDownloadRate();

    public native void setDispatcher(MediaDispatcher dispatcher);

    public native boolean setActive(int active);
    public native int getActive();

    public native boolean setChannelMask(int startIndex, int maxChannelCount);
    public native boolean start();

    /**
     * As in Peer, only the overridden hooks reach native code. The video-loss and video-motion
     * setters keep the empty inherited hooks for a stream.
     */
    @Override
    protected native void addErrorOccurredListener(ErrorOccurredListener l);

    @Override
    protected native void addBackupProgressChangedListener(BackupProgressChangedListener l);

    @Override
    protected native void addCompletedListener(CompletedListener l);

    @Override
    protected native void addVideoArrivedEventListener(VideoArrivedEventListener l);

    @Override
    protected native void addAudioArrivedEventListener(AudioArrivedEventListener l);

    protected native void nativeInit(int deviceType);

    /**
     * release() calls this native override rather than the empty nativeRelease inherited from
     * NativeBaseObject.
     */
    @Override
    protected native void nativeRelease();

    public native void doBackup(String fileName, String deviceName, String dst);
    public native long calculateRequiredSpace();

}
