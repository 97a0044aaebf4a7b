/*
 * Base class for native-backed objects that raise seven kinds of events. Each public setter stores
 * its listener in a protected field and then calls a matching protected add hook. In this class
 * every hook and nativeRelease has an empty body, so setting a listener only records it unless a
 * subclass overrides that hook. Peer overrides the error, video-loss and video-motion hooks with
 * native methods. PeerStream overrides the error, backup-progress, completed, video-arrived and
 * audio-arrived hooks.
 */
package bridavex.swiftconnection.Native;

import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.CompletedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ErrorOccurredEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.ProgressChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoLossChangedEventArgs;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Event.Args.VideoMotionChangedEventArgs;

public class NativeBaseObject extends NativeObject {

    public interface VideoArrivedEventListener {
        void onVideoArrived(NativeBaseObject sender);
    }

    public interface AudioArrivedEventListener {
        void onAudioArrived(NativeBaseObject sender);
    }

    public interface BackupProgressChangedListener {
        void onProgressChanged(NativeBaseObject sender, ProgressChangedEventArgs args);
    }

    public interface CompletedListener {
        void onCompleted(NativeBaseObject sender, CompletedEventArgs args);
    }

    public interface VideoLossChangedListener {
        void onVideoLossChanged(NativeBaseObject sender, VideoLossChangedEventArgs args);
    }

    public interface VideoMotionChangedListener {
        void onVideoMotionChanged(NativeBaseObject sender, VideoMotionChangedEventArgs args);
    }

    public interface ErrorOccurredListener {
        void onErrorOccurred(NativeBaseObject sender, ErrorOccurredEventArgs args);
    }

    /**
     * Each field holds only the most recent listener, and calling a setter again replaces the
     * earlier one.
     */
    protected VideoArrivedEventListener mVideoArrivedEventListener;
    protected AudioArrivedEventListener mAudioArrivedEventListener;
    protected BackupProgressChangedListener mBackupProgressChangedListener;
    protected CompletedListener mCompletedListener;
    protected VideoLossChangedListener mVideoLossChangedListener;
    protected VideoMotionChangedListener mVideoMotionChangedListener;
    protected ErrorOccurredListener mErrorOccurredListener;

    /**
     * Because the constructor is protected, only subclasses or classes in this package can create
     * instances.
     */
    protected NativeBaseObject() {}

    /**
     * For example, on a Peer this setter records the listener but reaches only the empty hook
     * below, because Peer does not override addVideoArrivedEventListener. On a PeerStream the same
     * call reaches native code.
     */
    public void setVideoArrivedEventListener(VideoArrivedEventListener l) {
        mVideoArrivedEventListener = l;
        addVideoArrivedEventListener(l);
    }

    public void setAudioArrivedEventListener(AudioArrivedEventListener l) {
        mAudioArrivedEventListener = l;
        addAudioArrivedEventListener(l);
    }

    public void setBackupProgressChangedListener(BackupProgressChangedListener l) {
        mBackupProgressChangedListener = l;
        addBackupProgressChangedListener(l);
    }

    public void setCompletedListener(CompletedListener l) {
        mCompletedListener = l;
        addCompletedListener(l);
    }

    public void setVideoLossChangedListener(VideoLossChangedListener l) {
        mVideoLossChangedListener = l;
        addVideoLossChangedListener(l);
    }

    public void setVideoMotionChangedListener(VideoMotionChangedListener l) {
        mVideoMotionChangedListener = l;
        addVideoMotionChangedListener(l);
    }

    public void setErrorOccurredListener(ErrorOccurredListener l) {
        mErrorOccurredListener = l;
        addErrorOccurredListener(l);
    }

    /**
     * These default no-ops are replaced wherever a subclass redeclares the hook as native. Any
     * hook that is not redeclared stays silent for that subclass.
     */
    protected void nativeRelease() { }
    protected void addVideoArrivedEventListener(VideoArrivedEventListener l) { }
    protected void addAudioArrivedEventListener(AudioArrivedEventListener l) { }
    protected void addBackupProgressChangedListener(BackupProgressChangedListener l) { }
    protected void addCompletedListener(CompletedListener l) { }
    protected void addVideoLossChangedListener(VideoLossChangedListener l) { }
    protected void addVideoMotionChangedListener(VideoMotionChangedListener l) { }
    protected void addErrorOccurredListener(ErrorOccurredListener l) { }
}
