/*
 * Splits the rectangle into equal cells using integer division, so leftover pixels at the right
 * and bottom stay uncovered. Cells are filled row by row, left to right.
 */
package bridavex.swiftconnection;

/**
 * One page of a layout: a side x side grid of cells laid over the viewport rectangle, showing
 * consecutive channels from a first one. A cell whose channel is past the DVR's channel count
 * shows nothing: Visuals ends its channel mask there, and no video is found for it.
 */
public class Visual {

    private final View[] mViews;

    /**
     * @param firstChannel the channel of the top-left cell
     * @param cells        side * side
     * @param side         cells per row and per column
     */
    Visual(int firstChannel, int cells, int side, int left, int top, int width, int height) {
        // No page limit and no channel bound, so every cell i shows firstChannel + i.
        this(firstChannel, cells, side, left, top, width, height, cells, Integer.MAX_VALUE);
    }

    /**
     * The same grid, for a page that shows pageChannels of the DVR's channels: the cells past
     * either count are empty and hold the channel count.
     */
    Visual(int firstChannel, int cells, int side, int left, int top, int width, int height,
           int pageChannels, int channels) {
        mViews = new View[cells];
        // For example a width of 1080 with side 3 gives 360-pixel cells, while 1081 would leave
        // one pixel unused.
        int cellWidth = width / side;
        int cellHeight = height / side;
        for (int i = 0; i < cells; i++) {
            // For example firstChannel 12, 9 cells and 16 channels: cells 0 to 3 show channels 12
            // to 15, and cells 4 to 8 get 16, the empty marker.
            int channel = i < pageChannels && firstChannel + i < channels ? firstChannel + i : channels;
            // Cell i sits at column i % side and row i / side.
            mViews[i] = new View(channel, left + (i % side) * cellWidth,
                    top + (i / side) * cellHeight, cellWidth, cellHeight);
        }
    }

    public View[] Views() {
        return mViews;
    }
}
