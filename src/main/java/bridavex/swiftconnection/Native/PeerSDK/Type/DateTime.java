/*
 * Wraps a date-time value held on the native side. Every constructor hands its arguments to a
 * matching overloaded nativeInit, which builds the native value. The getters read fields back
 * through native calls. nativeRelease frees the native value and is called only from finalize.
 */
package bridavex.swiftconnection.Native.PeerSDK.Type;

import bridavex.swiftconnection.Native.NativeObject;
import bridavex.swiftconnection.Native.PeerSDK.Peer.Peer;

public class DateTime extends NativeObject {

    public static final String TAG = "__DateTime__";

    public DateTime() {
        nativeInit();
    }

    public DateTime(DateTime other) {
        nativeInit(other);
    }

    private DateTime(long usec) {
        nativeInit(usec);
    }
    private DateTime(long usec, boolean compliment){nativeInit(usec, true);}

    /**
     * Builds a date from calendar fields, with the Peer passed to the native side along with them.
     */
    public DateTime(int year, int month, int day, Peer peer){
        nativeInit(year,month,day,peer);
    }

    public DateTime(int year, int month, int day, int hour, int min, int sec, Peer peer){
        nativeInit(year,month,day,hour,min,sec,peer);
    }

    protected DateTime(DateTime time, int seconds) {
        nativeInit(time, seconds);
    }

    // return a new Datetime
    public DateTime add(int seconds) {
        // Goes through the protected (DateTime, int) constructor, so nativeInit(other, seconds)
        // builds the offset value and this object is left unchanged.
        return new DateTime(this, seconds);
    }

    @Override
    protected native void nativeRelease();

    /**
     * The native value is freed only here, when the garbage collector finalizes the object, after
     * super.finalize has run.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        nativeRelease();
    }

    protected native void nativeInit();
    protected native void nativeInit(DateTime other);
    private native void nativeInit(long usec);
    private native void nativeInit(long usec, boolean compliment);
    protected native void nativeInit(int year, int month, int day, Peer peer);
    protected native void nativeInit(int year, int month, int day, int hour, int min, int sec, Peer peer);
    protected native void nativeInit(DateTime other, int seconds);

    public native long getTime();
    public native long getDST();
    public native long getTZ();

    public native int getYear();
    public native int getMonth();
    public native int getDay();

    public native int getHour();
    public native int getMinute();
    public native int getSecond();

    public native int getWeekday();

}
