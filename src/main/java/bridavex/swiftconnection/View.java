/*
 * An immutable cell built only by Visual and read through the capitalised accessors by renderers
 * and zoom code. A channel equal to the DVR's channel count marks the cell as empty.
 */
package bridavex.swiftconnection;

/**
 * One cell of a Visual: the channel it shows and its rectangle in the viewport, in pixels from the
 * top left.
 */
public class View {
    private final int mChannel;
    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;

    View(int channel, int x, int y, int width, int height) {
        mChannel = channel;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    public int Channel() { return mChannel; }
    public int X() { return mX; }
    public int Y() { return mY; }
    public int Width() { return mWidth; }
    public int Height() { return mHeight; }
}
