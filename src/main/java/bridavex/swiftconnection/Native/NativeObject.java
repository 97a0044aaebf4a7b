/*
 * Loads the swiftnative library once, when the first subclass is initialised and before any of its
 * native methods can run; each subclass frees its own native state in nativeRelease.
 */
package bridavex.swiftconnection.Native;

/**
 * Base of every class whose state lives in the native library: that state is kept behind
 * nativeHandle, set by the subclass's nativeInit and cleared by its nativeRelease.
 */
public abstract class NativeObject {

    static {
        System.loadLibrary("swiftnative");
    }

    /** Native state of this object; 0 before nativeInit and after nativeRelease. */
    protected long nativeHandle;

    protected abstract void nativeRelease();
}
