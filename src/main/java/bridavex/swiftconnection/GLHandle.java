/*
 * Holds the GL objects one renderer owns: program, attribute and uniform locations for the video
 * path and for the OSD path, the buffer names, and the per-channel GLVideo entries, looked up by
 * channel id. GLVideo and GLOSD carry flags that tell the renderer to create textures or upload
 * new pixels on the next draw. Since release deletes GL textures and programs, it must run on the
 * thread where the renderer's GL context is current.
 */
package bridavex.swiftconnection;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import bridavex.swiftconnection.Type.Size;

/**
 * The GL state of one renderer: its programs with their attribute slots and uniforms, its buffer
 * names, one entry per channel's video and the OSD entry. Released as a whole when the renderer
 * rebuilds it.
 */
public class GLHandle {

    /** Two triangles over the four vertices createVertex writes (right-bottom, right-top, left-top, left-bottom). */
    public static final ByteBuffer Indices = quad();
    /**
     * A separate buffer for the OSD, with the same two triangles.
     */
    public static final ByteBuffer osd_Indices = quad();

    private static ByteBuffer quad() {
        // A direct buffer, as GL reads client memory; the position is set back to 0 because the
        // put left it at 6.
        ByteBuffer indices = ByteBuffer.allocateDirect(6);
        indices.put(new byte[]{0, 1, 2, 2, 3, 0});
        indices.position(0);
        return indices;
    }

    public int[] vertexBuffer = new int[3];
    public int[] indexBuffer = new int[1];
    public int[] osd_vertexBuffer = new int[1];
    public int[] osd_indexBuffer = new int[1];

    public int programHandle;
    public int positionSlot;
    public int colorSlot;
    public int texCoordSlot;
    public int scaleMat;
    public int scaleAjustShiftMat;
    public int translateMat;
    public int textureUniformY;
    public int textureUniformU;
    public int textureUniformV;

    public int osd_programHandle;
    public int osd_positionSlot;
    public int osd_colorSlot;
    public int osd_texCoordSlot;
    public int textureUniformOSD;

    public ArrayList<GLVideo> video = new ArrayList<>();
    public GLOSD osd;

    /** One GL texture and the padded size it has. */
    public class TextureBox {
        public Size size = new Size();
        public int stride;
        /**
         * A one-element array because glGenTextures and glDeleteTextures take an int[] and an
         * offset; 0 means no texture.
         */
        public int[] texture = new int[1];

        void release() {
            // Name 0 is skipped because no texture exists, and setting it back to 0 means a second
            // release deletes nothing.
            if (texture[0] != 0)
                GLES20.glDeleteTextures(1, texture, 0);
            texture[0] = 0;
        }
    }

    /** The planes of one channel's video, with a texture each. */
    public class GLVideo {
        public int id;
        public int format;
        public Size size = new Size();
        public ArrayList<TextureBox> texBox = new ArrayList<>();
        public ArrayList<byte[]> videoBits = new ArrayList<>();
        public boolean shouldUpdate;
        /**
         * Starts true: the first draw creates this entry's textures and clears the flag, which the
         * tests check after onDrawFrame.
         */
        public boolean shouldGenTexture = true;

        public void release() {
            for (TextureBox box : texBox)
                box.release();
            texBox.clear();
            // Emptying both lists leaves the entry with no stale textures or pixels.
            videoBits.clear();
        }
    }

    /** The RGBA overlay drawn over the views. */
    public class GLOSD {
        public Size size = new Size();
        public TextureBox texBox;
        public ByteBuffer osdBits;
        public boolean shouldUpdate;
        public boolean shouldGenTexture = true;

        public void release() {
            if (texBox != null)
                texBox.release();
        }
    }

    /** @return the index in video of the channel's entry, or -1 */
    public int FindVideo(int channel) {
        // Linear scan by id; the first entry with that channel wins.
        for (int i = 0; i < video.size(); i++) {
            if (video.get(i).id == channel)
                return i;
        }
        return -1;
    }

    public void release() {
        for (GLVideo v : video)
            v.release();
        video.clear();
        if (osd != null)
            osd.release();
        // Nulling osd makes a later release skip it.
        osd = null;
        // A handle of 0 means no program was made.
        if (programHandle != 0)
            GLES20.glDeleteProgram(programHandle);
        if (osd_programHandle != 0)
            GLES20.glDeleteProgram(osd_programHandle);
    }
}
