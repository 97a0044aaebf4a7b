/*
 * Renders video frames and an RGBA overlay into a GLSurfaceView with OpenGL ES 2.0. Callers of
 * beginVideo or beginDrawing get back the byte arrays behind each texture with mLock still held.
 * They fill those arrays and then call endVideo or endDrawing, and each begin call marks its entry
 * for upload. On the GL thread, onDrawFrame runs update under the same lock: changed planes are
 * uploaded with glTexImage2D, the three YUV planes are turned into RGB in a fragment shader, and
 * the overlay is blended on top. onSurfaceChanged chooses the viewport and replaces the GLHandle
 * with a new one, compiling both shader programs again.
 */
package bridavex.swiftconnection;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the renderer callbacks; the begin/end methods share mLock with drawing so that
 * buffers are not rewritten while they are being uploaded.
 */
public class GLPanelRender implements GLSurfaceView.Renderer {

    public static final String TAG = "__GLPanelRender__";
    /**
     * Size of a float in bytes, used to turn the 9-float vertex record into a 36-byte stride and
     * to size the direct vertex buffers.
     */
    public final int BYTE_PER_FLOAT = 4;
    GLPanel mGlView;
    /**
     * Guards mHandle, its video and overlay entries, and the viewport fields; update holds it for
     * a whole frame, and callers hold it across each begin/end pair.
     */
    ReentrantLock mLock = new ReentrantLock();
    /**
     * Holds the program handles, attribute and uniform slots, the video list and the overlay; it
     * is null until the first onSurfaceChanged, and each begin method returns early while it is
     * null.
     */
    GLHandle mHandle = null;

    int mViewPortX = 0;
    int mViewPortY = 0;
    int mViewPortWidth = 0;
    int mViewPortHeight = 0;

    float mZoom = 1.0f;
    PointF mZoomAjustShiftVector = new PointF();
    PointF mPrevZoomCenter = new PointF();
    PointF mTouchCenter = new PointF();
    PointF mShift = new PointF();

    GLPanelRender(GLPanel glView) {
        mGlView = glView;
    }

    /**
     * Index into the Visuals view array whose X and Y position the overlay.
     */
    int index = 0;

    long time = 0;

    /**
     * Draws one frame; all of the work happens in update under mLock.
     */
    public void onDrawFrame(GL10 unused) {
        update();
    }

    /**
     * Portrait views get a full-width 4:3 band centred vertically: for a 1080x1920 view the
     * viewport is 1080x810 at y=(1920-810)/2=555. Landscape views use the whole view. The viewport
     * comes from the GLPanel's size, not from the surface width and height.
     */
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        int viewportWidth = 0;
        int viewportHeight = 0;
        int viewportX = 0;
        int viewportY = 0;

        if (mGlView.getWidth() < mGlView.getHeight()) {
            viewportWidth = mGlView.getWidth();
            viewportHeight = mGlView.getWidth() * 3 / 4;
            viewportY = (mGlView.getHeight() - viewportHeight) / 2;
        } else {
            viewportWidth = mGlView.getWidth();
            viewportHeight = mGlView.getHeight();
            viewportX = 0;
        }
        // The viewport is stored first; setResolution then replaces the GLHandle, so the video and
        // overlay entries made earlier are no longer drawn until producers fill new ones.
        SetViewPort(viewportX, viewportY, viewportWidth, viewportHeight);
        setResolution(width, height);
    }



    /**
     * Returns the overlay pixel buffer with mLock still held and writes its row stride in bytes
     * into stride[0]; the caller fills it as RGBA and then must call endDrawing. A null return
     * means the lock has already been released.
     */
    protected ByteBuffer beginDrawing(int width, int height, int[] stride) {
        mLock.lock();

        Visuals visuals = mGlView.getVisuals();
        if (visuals == null) {
            Log.i(TAG, "visuals is null");
            mLock.unlock();
            return null;
        }

        if (mHandle == null) {
            Log.i(TAG, "handle is null");
            mLock.unlock();
            return null;
        }

        GLHandle.GLOSD osd = mHandle.osd;

        // The overlay is rebuilt whenever the requested size changes. Example: 1280x720 rounds up
        // to a 2048x1024 texture with stride 2048*4=8192 bytes and a buffer of 8192*1024 bytes;
        // the image fills the top-left part, and createOSDVertex samples only that part.
        if (osd == null || osd.size.width != width || osd.size.height != height) {
            osd = mHandle.new GLOSD();
            mHandle.osd = osd;
            osd.size.width = width;
            osd.size.height = height;

            GLHandle.TextureBox texBox = mHandle.new TextureBox();
            InitTexture(width, height, texBox);
            texBox.stride = texBox.size.width * 4;
            osd.texBox = texBox;
            osd.osdBits = ByteBuffer.allocate(osd.texBox.stride * osd.texBox.size.height);
        }

        stride[0] = osd.texBox.stride;
        // Set before returning so that the next presentOSD uploads the texture again.
        osd.shouldUpdate = true;
        // Capacity is zero when either dimension exceeds 4096, because InitTexture then leaves
        // that texture size at 0; the lock is released through endDrawing before null is returned.
        if (osd.osdBits.capacity() == 0) {
            endDrawing();
            return null;
        }

        return osd.osdBits;
    }

    /**
     * Releases the lock taken by beginDrawing. ReentrantLock.unlock throws
     * IllegalMonitorStateException when the calling thread does not hold the lock; that exception
     * is caught and printed rather than passed on.
     */
    protected void endDrawing() {
        try {
            mLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true with mLock held. The caller then writes each plane into yuv[i] using stride[i]
     * and must call endVideo. The arrays stay owned by the video entry and are reused on later
     * frames of the same size and format. Every false return has already released the lock.
     */
    protected boolean beginVideo(int channel, int width, int height,
                                 int format,
                                 byte[][] yuv,
                                 int[] stride) {
        mLock.lock();

        Visuals visuals = mGlView.getVisuals();
        if (visuals == null) {
            Log.i(TAG, "visuals is null");
            mLock.unlock();
            return false;
        }

        if (mHandle == null) {
            Log.i(TAG, "handle is null");
            mLock.unlock();
            return false;
        }

        GLHandle.GLVideo video = null;
        // FindVideo maps a channel id to an index in mHandle.video, or a negative value when there
        // is none.
        int videoIndex = mHandle.FindVideo(channel);

        if (videoIndex >= 0)
            video = mHandle.video.get(videoIndex);

        //if existed video not suitable, reallocate it
        if (!(video != null
                && video.format == format
                && video.size.width == width
                && video.size.height == height
                && video.texBox.size() != 0)) {
            // The old entry's resources are released before it is replaced; the new entry takes
            // the same list slot, so the indices of other channels do not shift.
            if (video != null) {
                video.release();
                video = null;
                System.gc();
            }
            video = mHandle.new GLVideo();
            if (videoIndex >= 0) {
                if (mHandle.video.size() == 0)
                    mHandle.video.add(video);
                else
                    mHandle.video.set(videoIndex, video);
            } else {
                mHandle.video.add(video);
            }

            video.id = channel;
            video.format = format;
            video.size.width = width;
            video.size.height = height;

            // only planar YUV (format 2) is supported
            if (format == 2){
                // Y is full size, while U and V are half size in each direction. Example 640x480:
                // the Y texture is 1024x512 with stride 1024, and U and V are 320x240 rounded up
                // to 512x256 with stride 512, so the arrays hold 524288 and 131072 bytes.
                int[] sampleRate = { 1, 2, 2 };

                for (int i = 0; i < 3; i ++) {
                    GLHandle.TextureBox texBox = mHandle.new TextureBox();
                    InitTexture(width / sampleRate[i], height / sampleRate[i], texBox);
                    // Each luminance texel is one byte, so the stride in bytes equals the padded
                    // texture width; the caller must write rows at this stride, not at the frame
                    // width.
                    texBox.stride = texBox.size.width;
                    video.texBox.add(texBox);
                }
                for (int i = 0; i < video.texBox.size(); i ++) {
                    GLHandle.TextureBox texBox = video.texBox.get(i);
                    byte[] bits = new byte[texBox.stride * texBox.size.height];
                    video.videoBits.add(bits);
                    // The caller writes straight into these arrays, which presentTexture later
                    // wraps and uploads.
                    yuv[i] = video.videoBits.get(i);
                    stride[i] = texBox.stride;
                }
            }
            else {
                // Drop the entry, which holds no planes to draw.
                mHandle.video.remove(video);
                mLock.unlock();
                return false;
            }
        } else {
            // Same channel, size and format: the existing arrays and strides are handed out again,
            // with no new allocation.
            for (int i = 0; i < video.texBox.size(); i ++) {
                yuv[i] = video.videoBits.get(i);
                stride[i] = video.texBox.get(i).stride;
            }
        }

        // Tells the next presentTexture to upload every plane; presentTexture clears the flag
        // after the upload.
        video.shouldUpdate = true;

        return true;
    }

    protected void endVideo(int channel) {
        try {
            mLock.unlock();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates three vertex buffer names and an element buffer filled from GLHandle.Indices, plus
     * one vertex and one element buffer for the overlay filled from osd_Indices; it must run on
     * the GL thread once mHandle exists.
     */
    protected void setupVBOs() {
        GLES20.glGenBuffers(3, mHandle.vertexBuffer, 0);
        GLES20.glGenBuffers(1, mHandle.indexBuffer, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandle.indexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, GLHandle.Indices.capacity(),
                GLHandle.Indices, GLES20.GL_STATIC_DRAW);

        GLES20.glGenBuffers(1, mHandle.osd_vertexBuffer, 0);
        GLES20.glGenBuffers(1, mHandle.osd_indexBuffer, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandle.osd_indexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, GLHandle.osd_Indices.capacity(),
                GLHandle.osd_Indices, GLES20.GL_STATIC_DRAW);
    }

    /**
     * Holds mLock for the whole frame so that no begin call can replace or rewrite video and
     * overlay buffers between upload and draw.
     */
    protected void update() {
        mLock.lock();

        _update();

        GLES20.glDisable(GLES20.GL_TEXTURE_2D);

        mLock.unlock();
    }

    /**
     * Clears to black, draws each view whose channel has a video entry, then draws the overlay on
     * top. When there are no visuals or no views it returns early, leaving only the cleared frame.
     */
    protected void _update() {
        GLES20.glClearColor(0f, 0f, 0f, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glViewport(mViewPortX, mViewPortY, mViewPortWidth, mViewPortHeight);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);

        Visuals visuals = mGlView.getVisuals();
        if (visuals == null) {
            Log.i(TAG, "visuals is null");
            return;
        }
        View[] view = visuals.getView();
        if (view == null) {
            Log.i(TAG, "get no view");
            return;
        }

        FloatBuffer vertexBuffer;
        int videoIndex;

        // Views without a matching video entry are skipped, so a channel shows nothing until its
        // first successful beginVideo.
        for (int i = 0; i < view.length; i ++) {
            videoIndex = mHandle.FindVideo(view[i].Channel());
            if (videoIndex < 0)
                continue;

            GenTextureIfNeed(videoIndex);
            presentTexture(videoIndex, view[i]);

            //绘制
            GLHandle.Indices.clear();
            // clear() resets the index buffer's position to 0 so the draw reads it from the start;
            // indices come from this client-side buffer because presentTexture left the element
            // array binding at 0.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, GLHandle.Indices.capacity(), GLES20.GL_UNSIGNED_BYTE,
                    GLHandle.Indices);
        }

        // The overlay is drawn after the videos so that it covers them.
        if (mHandle.osd != null) {
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);

            // The overlay rectangle starts at the X and Y of the view selected by index, and its
            // size in pixels is the overlay's requested size.
            vertexBuffer = createOSDVertex(mViewPortWidth, mViewPortHeight, view[this.index].X(), view[this.index].Y(),
                    mHandle.osd.size.width, mHandle.osd.size.height);

            GenTextureIfNeed();
            presentOSD(vertexBuffer);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, GLHandle.osd_Indices.capacity(),
                    GLES20.GL_UNSIGNED_BYTE, GLHandle.osd_Indices);
        }
    }

    /**
     * Binds the overlay program and its vertex attributes, uploads the RGBA pixels only when
     * beginDrawing has marked them, and points TextureOSD at texture unit 0.
     */
    protected void presentOSD(FloatBuffer vertexBuffer) {

        // Bind program and parameters
        GLES20.glUseProgram(mHandle.osd_programHandle);

        // With buffer 0 bound, glVertexAttribPointer and glDrawElements read from the Java buffers
        // passed to them.
        mHandle.osd_vertexBuffer[0] = 0;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mHandle.osd_vertexBuffer[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandle.osd_vertexBuffer[0]);

        // Load the vertex data
        vertexBuffer.position(0);
        // Each vertex is 9 floats: position xyz at offset 0, colour rgba at 3 and texture uv at 7,
        // with a stride of 9*4=36 bytes.
        GLES20.glVertexAttribPointer(mHandle.osd_positionSlot, 3, GLES20.GL_FLOAT, false,
                VERTEX_STRUCTURE_SIZE * BYTE_PER_FLOAT, vertexBuffer);

        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(mHandle.osd_colorSlot, 4, GLES20.GL_FLOAT, false,
                VERTEX_STRUCTURE_SIZE * BYTE_PER_FLOAT, vertexBuffer);

        vertexBuffer.position(7);
        GLES20.glVertexAttribPointer(mHandle.osd_texCoordSlot, TEXTURE_COORD_SIZE, GLES20.GL_FLOAT, false,
                VERTEX_STRUCTURE_SIZE * BYTE_PER_FLOAT, vertexBuffer);

        // Wrap the OSD pixels for upload
        ByteBuffer texture = ByteBuffer.wrap(mHandle.osd.osdBits.array());
        texture.order(ByteOrder.nativeOrder());
        texture.position(0);

        int w = mHandle.osd.texBox.size.width;
        int h = mHandle.osd.texBox.size.height;

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandle.osd.texBox.texture[0]);

        if (mHandle.osd.shouldUpdate) {

            // Blending by source alpha lets transparent overlay pixels show the video underneath.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texture);
        }

        GLES20.glUniform1i(mHandle.textureUniformOSD, 0);

        mHandle.osd.shouldUpdate = false;
    }

    /**
     * Builds the quad for this view, then binds each plane to texture unit i and sets the Y, U and
     * V samplers to units 0, 1 and 2, uploading the planes only when beginVideo has marked the
     * entry.
     */
    protected void presentTexture(int videoIndex, View view) {

        // Bind program and parameters
        GLES20.glUseProgram(mHandle.programHandle);

        mHandle.vertexBuffer[0] = 0;
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mHandle.vertexBuffer[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandle.vertexBuffer[0]);

        // Build the vertex data for this view
        FloatBuffer vertexBuffer = createVertex(videoIndex, mViewPortWidth, mViewPortHeight,
                view.X(), view.Y(), view.Width(), view.Height());

        // Load the vertex data
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mHandle.positionSlot, 3, GLES20.GL_FLOAT, false,
                VERTEX_STRUCTURE_SIZE * BYTE_PER_FLOAT, vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(mHandle.colorSlot, 4, GLES20.GL_FLOAT, false,
                VERTEX_STRUCTURE_SIZE * BYTE_PER_FLOAT, vertexBuffer);
        vertexBuffer.position(7);
        GLES20.glVertexAttribPointer(mHandle.texCoordSlot, TEXTURE_COORD_SIZE, GLES20.GL_FLOAT, false,
                VERTEX_STRUCTURE_SIZE * BYTE_PER_FLOAT, vertexBuffer);

        GLHandle.GLVideo video = mHandle.video.get(videoIndex);

        for (int i = 0; i < video.texBox.size(); i ++) {

            // Wrap the plane pixels for upload
            ByteBuffer texture = ByteBuffer.wrap(video.videoBits.get(i));
            texture.order(ByteOrder.nativeOrder());

            texture.position(0);

            GLHandle.TextureBox texBox = video.texBox.get(i);
            int w = texBox.size.width;
            int h = texBox.size.height;

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texBox.texture[0]);

            if (video.shouldUpdate) {
                // GL_LUMINANCE takes one byte per texel, matching the single-byte planes; the
                // whole padded texture is uploaded, including rows and columns beyond the frame
                // size.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, texture);
            }

            if (i == 0) {
                GLES20.glUniform1i(mHandle.textureUniformY, i);
            } else if (i == 1) {
                GLES20.glUniform1i(mHandle.textureUniformU, i);
            } else if (i == 2) {
                GLES20.glUniform1i(mHandle.textureUniformV, i);
            }
        }

        // Cleared after all planes are done, so later frames reuse the textures until beginVideo
        // marks the entry again.
        video.shouldUpdate = false;
    }

    /**
     * Rebuilds the GLHandle under mLock so that no begin call sees it half built.
     */
    protected void setResolution(int width, int height) {
        mLock.lock();

        reInitialize();

        mLock.unlock();
    }

    /**
     * A new GLHandle starts with its own video and overlay state; the old one is released first.
     */
    protected void reInitialize() {
        if (mHandle != null) {
            mHandle.release();
            mHandle = null;
        }

        mHandle = new GLHandle();

        initialize();
    }

    /**
     * Compile or link failures are printed rather than rethrown, leaving the handle with whatever
     * program fields were set before the failure.
     */
    protected void initialize() {
        try {
            compileShaders();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing and dropping the entries makes the next beginVideo for each channel allocate fresh
     * buffers and, on draw, fresh textures.
     */
    protected void flush() {
        mLock.lock();

        for (GLHandle.GLVideo video : mHandle.video)
            video.release();
        mHandle.video.clear();

        mLock.unlock();
    }

    /**
     * Stored under mLock so that a frame never draws with a partly updated viewport.
     */
    protected void SetViewPort(int x, int y, int width, int height) {
        mLock.lock();
        mViewPortX = x;
        mViewPortY = y;
        mViewPortWidth = width;
        mViewPortHeight = height;
        mLock.unlock();
    }

    /**
     * Rounds each dimension up to the next power of two from 16 to 4096, so the frame fills the
     * top-left part of a padded texture; a value above 4096 leaves that dimension at 0. Example:
     * 720 becomes 1024 and 10 becomes 16. It always returns true.
     */
    protected boolean InitTexture(int width, int height, GLHandle.TextureBox texBox) {
        int[] list = new int[]
                {
                        16, 32, 64, 128, 256, 512, 1024, 2048, 4096
                };

        int width_new = 0;
        int height_new = 0;

        for (int i = 0; i < list.length; i++) {
            if (list[i] >= width) {
                width_new = list[i];
                break;
            }
        }

        for (int i = 0; i < list.length; i++) {
            if (list[i] >= height) {
                height_new = list[i];
                break;
            }
        }
        texBox.size.width = width_new;
        texBox.size.height = height_new;
        return true;
    }

    /**
     * Creates the overlay texture on the GL thread with linear filtering when the flag is set,
     * then clears the flag so that later frames reuse the texture.
     */
    protected void GenTextureIfNeed() {
        //创建纹理
        if(mHandle.osd.shouldGenTexture) {
            GLES20.glGenTextures(1, mHandle.osd.texBox.texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandle.osd.texBox.texture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            mHandle.osd.shouldGenTexture = false;
        }
    }

    /**
     * Creates one linearly filtered texture per plane when the entry's flag is set; beginVideo
     * builds a new entry on any change of size or format, and its textures are then made here on
     * the next draw.
     */
    protected void GenTextureIfNeed(int videoIndex) {
        //暂时不考虑yuv以外的渲染
        GLHandle.GLVideo video = mHandle.video.get(videoIndex);
        
        if(video.shouldGenTexture) {
            for (int i = 0; i < video.texBox.size(); i ++) {
                GLHandle.TextureBox texBox = video.texBox.get(i);
                GLES20.glGenTextures(1, texBox.texture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texBox.texture[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }

            video.shouldGenTexture = false;
        }

    }

    /**
     * Returns a compiled shader handle or throws; a failed compile deletes the shader before
     * throwing.
     */
    protected int compileShader(String shader, int type) throws Exception {

        int shaderhandle = GLES20.glCreateShader(type);

        if (shaderhandle == 0) {
            throw new Exception("glCreateShader null");
        }

        GLES20.glShaderSource(shaderhandle, shader);
        GLES20.glCompileShader(shaderhandle);

        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shaderhandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        if (compileStatus[0] == 0) {
            GLES20.glDeleteShader(shaderhandle);
            throw new Exception("glCreateShader null");
        }

        return shaderhandle;
    }

    /**
     * On a link failure the program log is written to logcat and the program is deleted before the
     * exception is thrown.
     */
    protected void linkProgram(int programhandle, int vertexShaderHandle, int fragmentShaderHandle) throws Exception {

        GLES20.glAttachShader(programhandle, vertexShaderHandle);
        GLES20.glAttachShader(programhandle, fragmentShaderHandle);
        GLES20.glLinkProgram(programhandle);
        int[] linkSuccess = new int[1];
        GLES20.glGetProgramiv(programhandle, GLES20.GL_LINK_STATUS, linkSuccess, 0);
        if (linkSuccess[0] == 0) {
            Log.e(TAG, GLES20.glGetProgramInfoLog(programhandle));
            GLES20.glDeleteProgram(programhandle);
            throw new RuntimeException("failed to link program");
        }
    }

    /**
     * Builds two programs: the video program, whose fragment shader turns three luminance planes
     * into RGB, and the overlay program, which samples one RGBA texture. Both vertex shaders
     * multiply Position by SourceColor, which the vertex builders set to all ones, so positions
     * pass through unchanged.
     */
    protected void compileShaders() throws Exception {
        String vertex_shader =
                "attribute vec4 Position;" +
                        "attribute vec4 SourceColor;" +
                        "attribute vec2 TexCoordIn;" +
                        "" +
                        "uniform   mat3 ScaleMat;" +
                        "uniform   vec4 TranslateMat;" +
                        "uniform   vec4 ScaleAjustShiftMat;" +
                        "" +
                        "varying   vec2 TexCoordOut;" +
                        "varying   vec4 DestinationColor;" +
                        "" +
                        "void main(void) {" +
                        "DestinationColor = SourceColor;" +
                        "gl_Position = DestinationColor * Position;" +
                        "TexCoordOut = TexCoordIn;" +
                        "" +
                        "}";
        // Each plane's byte arrives in the x channel of its luminance texture. The shader adds the
        // offsets in delYuv, forms each RGB channel as the dot product of (Y,U,V) with one
        // matYUVRGB row, and sets alpha to 1.
        String fragment_shader =
                "varying mediump vec4 DestinationColor;" +
                        "varying mediump vec2 TexCoordOut;" +
                        "uniform sampler2D TextureY;" +
                        "uniform sampler2D TextureU;" +
                        "uniform sampler2D TextureV;" +
                        "" +
                        "const mediump vec3 delYuv     = vec3(-16.0/255.0 , -128.0/255.0 , -128.0/255.0);" +
                        "const mediump vec3 matYUVRGB1 = vec3(1.164,    0.0 ,  1.596  );" +
                        "const mediump vec3 matYUVRGB2 = vec3(1.164, -0.391 , -0.813  );" +
                        "const mediump vec3 matYUVRGB3 = vec3(1.164,  2.018 ,   0.0   );" +
                        "" +
                        "void main(void){" +

                        "mediump vec3 yuvColor;" +
                        "mediump vec2 texcoord;" +
                        "texcoord = TexCoordOut * 1.0;" +
                        "yuvColor.x = texture2D( TextureY, TexCoordOut ).x;" +
                        "yuvColor.y = texture2D( TextureU, texcoord ).x;" +
                        "yuvColor.z = texture2D( TextureV, texcoord ).x;" +

                        "yuvColor += delYuv;" +

                        "mediump vec4 rgbColor;" +
                        "rgbColor.x = dot(yuvColor,matYUVRGB1);" +
                        "rgbColor.y = dot(yuvColor,matYUVRGB2);" +
                        "rgbColor.z = dot(yuvColor,matYUVRGB3);" +
                        "rgbColor.w = 1.0;" +
                        "gl_FragColor = rgbColor;" +

                        "}";

        int vertexShaderHandle = compileShader(vertex_shader, GLES20.GL_VERTEX_SHADER);
        int fragmentShaderHandle = compileShader(fragment_shader, GLES20.GL_FRAGMENT_SHADER);

        mHandle.programHandle = GLES20.glCreateProgram();

        if (mHandle.programHandle == 0) {
            throw new Exception("glCreateProgram null");
        }

        linkProgram(mHandle.programHandle, vertexShaderHandle, fragmentShaderHandle);
        // The video program is made current here so that the attribute and uniform lookups and the
        // array enables that follow apply while it is in use.
        GLES20.glUseProgram(mHandle.programHandle);

        mHandle.positionSlot = GLES20.glGetAttribLocation(mHandle.programHandle, "Position");
        mHandle.colorSlot = GLES20.glGetAttribLocation(mHandle.programHandle, "SourceColor");
        mHandle.texCoordSlot = GLES20.glGetAttribLocation(mHandle.programHandle, "TexCoordIn");

        // Vertex attribute arrays are enabled once here rather than on every draw.
        GLES20.glEnableVertexAttribArray(mHandle.positionSlot);
        GLES20.glEnableVertexAttribArray(mHandle.colorSlot);
        GLES20.glEnableVertexAttribArray(mHandle.texCoordSlot);

        mHandle.scaleMat = GLES20.glGetUniformLocation(mHandle.programHandle, "ScaleMat");
        mHandle.scaleAjustShiftMat = GLES20.glGetUniformLocation(mHandle.programHandle, "ScaleAjustShiftMat");
        mHandle.translateMat = GLES20.glGetUniformLocation(mHandle.programHandle, "TranslateMat");

        // Sampler locations, which presentTexture binds to texture units 0, 1 and 2.
        mHandle.textureUniformY = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureY");
        mHandle.textureUniformU = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureU");
        mHandle.textureUniformV = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureV");

        //compile osd shader
        String osd_vertex_shader =
                "attribute vec4 Position;" +
                        "attribute vec4 SourceColor;" +
                        "attribute vec2 TexCoordIn;" +
                        ""+
                        "varying   vec2 TexCoordOut;" +
                        "varying   vec4 DestinationColor;" +
                        "" +
                        "void main(void) {" +
                        "DestinationColor = SourceColor;" +
                        "gl_Position = DestinationColor * Position;" +
                        "TexCoordOut = TexCoordIn;" +
                        "" +
                        "}";

        // The output is the overlay texel times the all-ones vertex colour, so the texture's own
        // alpha drives blending.
        String osd_fragment_shader =
                "varying mediump vec4 DestinationColor;" +
                        "varying mediump vec2 TexCoordOut;" +
                        "uniform sampler2D TextureOSD;" +
                        "" +
                        "void main(void){" +
                        "gl_FragColor = DestinationColor * texture2D(TextureOSD, TexCoordOut);" +
                        "}";

        int osdVertexShaderHandle = compileShader(osd_vertex_shader, GLES20.GL_VERTEX_SHADER);
        int osdFragmentShaderHandle = compileShader(osd_fragment_shader, GLES20.GL_FRAGMENT_SHADER);

        mHandle.osd_programHandle = GLES20.glCreateProgram();

        if (mHandle.osd_programHandle == 0) {
            throw new Exception("glCreateProgram null");
        }

        linkProgram(mHandle.osd_programHandle, osdVertexShaderHandle, osdFragmentShaderHandle);

        mHandle.osd_positionSlot = GLES20.glGetAttribLocation(mHandle.osd_programHandle, "Position");
        mHandle.osd_colorSlot = GLES20.glGetAttribLocation(mHandle.osd_programHandle, "SourceColor");
        mHandle.osd_texCoordSlot = GLES20.glGetAttribLocation(mHandle.osd_programHandle, "TexCoordIn");

        GLES20.glEnableVertexAttribArray(mHandle.osd_positionSlot);
        GLES20.glEnableVertexAttribArray(mHandle.osd_colorSlot);
        GLES20.glEnableVertexAttribArray(mHandle.osd_texCoordSlot);

        mHandle.textureUniformOSD = GLES20.glGetUniformLocation(mHandle.osd_programHandle, "TextureOSD");
    }

    /**
     * Floats per vertex: 3 for position, 4 for colour and 2 for texture coordinates.
     */
    private final static int VERTEX_STRUCTURE_SIZE = 9;

    private final static int TEXTURE_COORD_SIZE = 2;

    /**
     * Maps a pixel rectangle in viewport space to normalized device coordinates, flipping y
     * because pixel rows grow downward. Example: a 1080x810 viewport with x=0, y=0, w=540, h=405
     * gives left -1, top 1, right 0 and bottom 0, the top-left quarter.
     */
    protected FloatBuffer createVertex(int videoIndex, float width, float height, int x, int y, int w, int h) {
        float left = 2 * x / width - 1;
        float top = 1 - 2 * y / height;
        float right = 2 * (x + w) / width - 1;
        float bottom = 1 - 2 * (y + h) / height;

        GLHandle.GLVideo video = mHandle.video.get(videoIndex);
        int bufferWidth = video.texBox.get(0).size.width;
        int videoWidth = video.size.width;

        int bufferHeight = video.texBox.get(0).size.height;
        int videoHeight = video.size.height;

        // Texture coordinates stop at the frame's share of the padded texture: a 640x480 frame in
        // a 1024x512 texture samples up to u=0.625 and v=0.9375. U and V reuse these values, since
        // 320/512 and 240/256 give the same ratios.
        float x0 = videoWidth * 1.0f / bufferWidth;
        float y0 = videoHeight * 1.0f / bufferHeight;
        // Four corners in the order right-bottom, right-top, left-top, left-bottom;
        // GLHandle.Indices chooses the triangles from them.
        float[] vboData = new float[]
                {
                        // Vertex data
                        right, bottom, 0.0f,
                        // Color data
                        1.0f, 1.0f, 1.0f, 1,
                        //纹理坐标
                        x0, y0,

                        right, top, 0.0f,
                        1.0f, 1.0f, 1.0f, 1,
                        x0, 0,

                        left, top, 0.0f,
                        1.0f, 1.0f, 1.0f, 1,
                        0, 0,

                        left, bottom, 0.0f,
                        1.0f, 1.0f, 1.0f, 1,
                        0, y0,
                };

        // A direct buffer in native order, since glVertexAttribPointer reads it from native code.
        FloatBuffer vertexBuf = ByteBuffer.allocateDirect(vboData.length * BYTE_PER_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuf.put(vboData);
        vertexBuf.position(0);

        return vertexBuf;
    }

    /**
     * Same layout as createVertex, but the rectangle is the overlay's pixel size placed at the
     * view's corner, and the ints are cast to float so the divisions are not truncated.
     */
    protected FloatBuffer createOSDVertex(int width, int height, int x, int y, int w, int h) {
        float left = 2 * x / (float)width - 1;
        float top = 1 - 2 * y / (float)height;
        float right = 2 * (x + w) / (float)width - 1;
        float bottom = 1 - 2 * (y + h) / (float)height;

        int bufferWidth = mHandle.osd.texBox.size.width;
        int videoWidth = mHandle.osd.size.width;

        int bufferHeight = mHandle.osd.texBox.size.height;
        int videoHeight = mHandle.osd.size.height;

        float x0 = videoWidth * 1.0f / bufferWidth;
        float y0  = videoHeight * 1.0f / bufferHeight;
        float[] vboData = new float[]
                {
                        // Vertex data
                        right, bottom, 0.0f,
                        // Color data
                        1.0f, 1.0f, 1.0f, 1,
                        //纹理坐标
                        x0, y0,

                        right, top, 0.0f,
                        1.0f, 1.0f, 1.0f, 1,
                        x0, 0,

                        left, top, 0.0f,
                        1.0f, 1.0f, 1.0f, 1,
                        0, 0,

                        left, bottom, 0.0f,
                        1.0f, 1.0f, 1.0f, 1,
                        0, y0,
                };

        FloatBuffer vertexBuf = ByteBuffer.allocateDirect(vboData.length * BYTE_PER_FLOAT)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuf.put(vboData);
        vertexBuf.position(0);

        return vertexBuf;
    }

    public int getViewPortX() {
        return mViewPortX;
    }

    public int getViewPortY() {
        return mViewPortY;
    }

    public int getViewPortWidth() {
        return mViewPortWidth;
    }

    public int getViewPortHeight() {
        return mViewPortHeight;
    }

    /**
     * Nothing is set up here; GL objects are built in onSurfaceChanged, which GLSurfaceView calls
     * after surface creation.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    }
}
