/*
 * Maps each device kind to an integer id; DVR is the only kind, with id 0.
 */
package bridavex.swiftconnection;

/**
 * Kinds of device the peer SDK talks to.
 */
public enum DeviceType {
    DVR(0);

    private final int mId;

    DeviceType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
