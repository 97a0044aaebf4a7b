/*
 * Lets tests read back GL calls under Robolectric. glViewport and glGetIntegerv share one static
 * viewport, glVertexAttribPointer adds to a static quad list that takeQuads drains, and
 * glTexImage2D overwrites lastUpload. The state is static and lasts for the whole run, so a test
 * that reads quads should drain them first or it also sees earlier draws. The viewport and the
 * quad list are each guarded by their own lock, so calls from different threads don't interleave.
 */
package bridavex.swiftconnection;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the GL driver where the tests read what was drawn: keeps the viewport that glViewport sets
 * for glGetIntegerv(GL_VIEWPORT), and records each quad whose vertices are handed to
 * glVertexAttribPointer (9 floats a vertex, position first), and the last texture upload. Named in
 * robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowViewportGLES20 extends ShadowGLES20 {

    private static final int[] viewport = new int[4];
    private static final List<float[]> quads = new ArrayList<>();
    /** The format, width and height of the last glTexImage2D, and the bytes it was handed. */
    static volatile int[] lastUpload;

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        synchronized (viewport) {
            viewport[0] = x;
            viewport[1] = y;
            viewport[2] = width;
            viewport[3] = height;
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, IntBuffer params) {
        if (pname == GLES20.GL_VIEWPORT) {
            synchronized (viewport) {
                // Copies all four values and rewinds so the caller reads from index 0. Any other
                // pname leaves the buffer untouched.
                params.put(viewport, 0, 4).rewind();
            }
        }
    }

    @Implementation
    protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
        // Only buffers at position 0 are recorded, so an attribute handed in at an offset into the
        // same vertex array is not stored as another quad.
        if (ptr instanceof FloatBuffer && ptr.position() == 0) {
            // Copies the whole capacity, not just what remains, and reads through a duplicate so
            // the caller's buffer position does not move.
            float[] quad = new float[ptr.capacity()];
            ((FloatBuffer) ptr).duplicate().get(quad);
            synchronized (quads) {
                quads.add(quad);
            }
        }
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                       int border, int format, int type, Buffer pixels) {
        // A new array is published on each call, so a reader of the volatile field sees either the
        // old upload or the new one, never a mix. remaining() counts the elements from the
        // buffer's position to its limit.
        lastUpload = new int[]{format, width, height, pixels.remaining()};
    }

    /** Takes the quads drawn since the last call. */
    static List<float[]> takeQuads() {
        synchronized (quads) {
            // The copy and the clear happen under one lock, so no quad added between them is lost.
            List<float[]> taken = new ArrayList<>(quads);
            quads.clear();
            return taken;
        }
    }
}
