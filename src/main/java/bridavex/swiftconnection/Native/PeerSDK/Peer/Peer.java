/*
 * Java face of a native peer device connection. The constructor sets connectStatus to None and
 * calls nativeInit with a device type; the no-argument constructor uses the DVR id. connect
 * chooses between two native connect routines by camera name. Most other members are direct native
 * calls for streams, recordings, relays, PTZ, push notifications, two-way audio and ADPCM
 * encoding. The error, video-loss and video-motion hooks are native overrides of
 * NativeBaseObject's empty hooks, so only those three setters reach native code for a Peer.
 */
package bridavex.swiftconnection.Native.PeerSDK.Peer;

import bridavex.swiftconnection.DeviceType;
import bridavex.swiftconnection.Native.NativeBaseObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Channel.PeerChannel;
import bridavex.swiftconnection.Native.PeerSDK.Peer.HDDList.PeerHDD;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerPTZ;
import bridavex.swiftconnection.Native.PeerSDK.Peer.IO.PeerRelay;
import bridavex.swiftconnection.Native.PeerSDK.Peer.LogList.PeerLog;
import bridavex.swiftconnection.Native.PeerSDK.Peer.RecordList.PeerRecordList;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Recorder.PeerRecorder;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Scheduler.PeerScheduler;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Stream.PeerStream;
import bridavex.swiftconnection.Native.PeerSDK.Type.DateTime;

public class Peer extends NativeBaseObject {

    public static final String TAG = "__Peer__";

    public String save_peer_host;
    public int save_peer_port;
    public String save_peer_user;
    public String save_peer_pass;

    /**
     * These codes run from 10 to 13 and are distinct from PeerStream's 0 to 3 stream codes, so the
     * two sets of constants must not be compared with each other.
     */
    public class ConnectStatus {
        public static final int None = 10;
        public static final int Connecting = 11;
        public static final int Connected = 12;
        public static final int Disconnected = 13;
    }

    /**
     * Nothing enforces the range of this plain public int. Within this class it is only ever set
     * to None, in the constructor.
     */
    public int connectStatus;  // one of ConnectStatus

    public Peer(int deviceType) {
        // The status is set before nativeInit runs, so it already reads None during and after
        // initialisation.
        connectStatus = ConnectStatus.None;
        nativeInit(deviceType);
    }

    /**
     * Delegates to the main constructor with DeviceType.DVR.getId().
     */
    public Peer() {
        this(DeviceType.DVR.getId());
    }

    public void release() {
        nativeRelease();
    }


    /**
     * The camera name is matched exactly and case-sensitively. "Maya_Mobile" goes to connectDVR,
     * and any other name, such as "Lobby", goes to connectOnvif. A null cameraName throws
     * NullPointerException at equals. The initial false is always overwritten by the native
     * result.
     */
    public boolean connect(String host, int port, String user,
                            String pass, String cameraName, boolean isStreaming) {

        boolean status = false;
        if(cameraName.equals("Maya_Mobile")) {
            status = connectDVR(host, port, user, pass, cameraName, isStreaming);
        } else {
            status = connectOnvif(host, port, user, pass, cameraName, isStreaming);
        }
        return status;
    }

    public native boolean connectDVR(String host, int port, String user,
                                     String pass, String cameraName, boolean isStreaming);

    public native boolean connectOnvif(String host, int port, String user,
                           String pass, String cameraName, boolean isStreaming);

    public native String Type();
    public native void twowayInit(String host, int nPort, String username, String password);
    public native boolean twowayBegin();
    public native void twowayEnd();
    public native boolean twowaySendbuffer(byte[] pData, int nSize);
    public native boolean twowayIsstop();
    public native void createRecordList(PeerRecordList recordList);
    /**
     * Because these are static, they act without any Peer instance.
     */
    public static native void startup();
    public static native void cleanup();
    public native int getVideoFormatDetectMethod();
    public native void setVideoFormatDetectMethod(int method);
    public native PeerLog[] getLogList();

    public native boolean isAvailableVideoFormatDetection(int method);
    public native boolean hasPermission(int flags);

    public native String getVersion();
    public native PeerHDD[] getHDDList();
    public native boolean createLiveStream(PeerStream stream);
    /**
     * There are two overloads: one takes a single DateTime, and the other takes a pair of DateTime
     * values before the stream.
     */
    public native boolean createRecordedStream(DateTime date, PeerStream stream);
    public native boolean createRecordedStream(DateTime date, DateTime date2, PeerStream stream);
    public native PeerRecorder getRecorder();
    public native PeerChannel[] getChannels();
    public native PeerScheduler getScheduler();
    public native PeerPTZ getPTZ();
    public native PeerRelay[] getRelays();

    public native boolean setRelayMode(int index, int mode,  int onDuration);
    public native int getRelayMode(int index);
    public native int getRelayContinueTime(int index);
    public native boolean setManualRelayDuration(int index, int duration);

    public native boolean isSupportedVirtualControl();
    public native boolean isSupportedAdvancedRelayControl();
    public native boolean isSupportedNotificationScheduling();
    public native boolean isSupportedSchedulingEventType(int schedulingEventType);

    public native boolean isSupportedPushNotification();
    public native boolean registerPushNotification(String applicationName, String deviceToken);
    public native boolean unregisterPushNotification(String deviceToken);
    public native boolean isPushNotificationRegistered(String deviceToken);

    public native int getOutputVideoFormat();

    public native boolean isSupportedDeviceUUID();
    public native String getDeviceUUID();

    public native void ADPCMEncoderInit(int channelNum, int bitsPersample ,int  sampleRate);
    public native void ADPCMEncoderProcess(short[] pcmBuffer, int pcmBufferLen, byte[] adpcmBuffer, int adpcmBufferLen);

    public native void ack();


    /**
     * Overriding these three hooks with native methods makes setErrorOccurredListener,
     * setVideoLossChangedListener and setVideoMotionChangedListener reach native code for a Peer.
     * The other four hooks keep the empty inherited bodies.
     */
    @Override
    protected native void addErrorOccurredListener(ErrorOccurredListener l);

    @Override
    protected native void addVideoLossChangedListener(VideoLossChangedListener l);

    @Override
    protected native void addVideoMotionChangedListener(VideoMotionChangedListener l);

    protected native void nativeInit(int deviceType);

    /**
     * release() reaches native code only through this override; without it the inherited empty
     * nativeRelease would run.
     */
    @Override
    protected native void nativeRelease();
}
