/*
 * Renders decoded video frames and an on-screen-display (OSD) overlay with OpenGL ES 2.0 onto a
 * surface handed to native code, and can save the drawn frame as an image file. Producer code
 * calls beginVideo or beginDrawing to get plane or OSD buffers, fills them, then calls endVideo or
 * endDrawing. The render side calls update, which draws every visible view's frame and the OSD
 * from those same buffers. One ReentrantLock spans each begin/end pair and each update, so a frame
 * is never uploaded while it is half written. setResolution must run on the GL thread before
 * drawing, because it builds the GL handle and compiles the shader programs that drawing depends
 * on.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.locks.ReentrantLock;

import bridavex.swiftconnection.Native.NativeObject;
import bridavex.swiftconnection.Type.Size;

/**
 * Owns the Java side of the renderer: a GLHandle holding programs, textures and CPU copies of
 * video planes and OSD pixels, plus viewport and snapshot state that native code reaches through
 * the begin/end and update calls.
 */
public class NativeGLRender extends NativeObject{
    public static final String TAG = "__NativeGLRender__";

    /**
     * Size of a Java float in bytes, used for direct buffer sizes and for the 36-byte vertex
     * stride of 3 position, 4 colour and 2 texture floats.
     */
    public final int   BYTE_PER_FLOAT = 4;
    GLHandle mHandle = null;
    int mViewPortX = 0;
    int mViewPortY = 0;
    int mViewPortWidth = 0;
    int mViewPortHeight = 0;

    public int getViewPortX(){return mViewPortX;}
    public int getViewPortY(){return mViewPortY;}
    public int getViewPortWidth(){return mViewPortWidth;}
    public int getViewPortHeight(){return mViewPortHeight;}
    //for zoom
    float mZoom             = 1.0f;
    PointF mZoomAjustShiftVector = new PointF();
    PointF mPrevZoomCenter  = new PointF();
    PointF mTouchCenter     = new PointF();
    PointF mShift           = new PointF();
    // index of the view the OSD is placed on
    int viewIndex = 0;
    long time = 0L;
    /**
     * Guards mHandle and the buffers it owns: producers hold it from a successful begin call to
     * the matching end call, and update and setResolution hold it while drawing or rebuilding.
     */
    ReentrantLock mLock = new ReentrantLock();
    GLPanel mGlView;
    boolean mReady = false;
    /**
     * Set by DoSnapShot and read and cleared by update, so each request yields at most one saved
     * image, taken from the next frame drawn.
     */
    private boolean m_bDoSnapshot = false;
    private ICatchScreenshotConfig m_screenshotConf;
    private Context m_context;

    /**
     * Parses a string resource as a float, so a value such as "0.2" becomes 0.2f; text that is not
     * a number gives 0 instead of an exception.
     */
    float getResource2FloatValue(int id){
        float result;
        try {
            result = Float.valueOf(m_context.getResources().getString(id));
        } catch (NumberFormatException e) {
            result = 0;
        }
        return result;
    }

    private float m_glRed;
    private float m_glGreen;
    private float m_glBlue;

    /**
     * nativeInit runs before m_context is stored; the background colour reads must come after the
     * assignment, since getResource2FloatValue dereferences m_context.
     */
    NativeGLRender(GLPanel glView, Context context)
    {
        mGlView = glView;
        nativeInit();
        m_context = context;

        m_glRed = getResource2FloatValue(R.string.glRed);
        m_glGreen = getResource2FloatValue(R.string.glGreen);
        m_glBlue = getResource2FloatValue(R.string.glBlue);
    }

    /**
     * Native resources are released first, then the GL handle, so the handle's textures and
     * buffers are freed only after the native peer is gone.
     */
    @Override
    protected void finalize() throws Throwable
    {
        nativeRelease();
        if (mHandle != null) {
            mHandle.release();
        }

        super.finalize();
    }

    /**
     * Only resumes the native side; the surface itself is attached later in onSurfaceChanged.
     */
    public void onSurfaceCreated(SurfaceHolder holder)
    {
        nativeOnResume();
    }

    /**
     * Sizes the native drawing area from the view's own dimensions, not from the width and height
     * arguments: in portrait it keeps a 4:3 area across the full width and centres it vertically,
     * otherwise it fills the view.
     */
    public void onSurfaceChanged(SurfaceHolder holder, int width, int height)
    {
        int nativeW;
        int nativeH;
        int viewX;
        int viewY;
        // Portrait example: a 1080x1920 view gives nativeH = 1080*3/4 = 810 and viewY =
        // (1920-810)/2 = 555.
        if (mGlView.getWidth() < mGlView.getHeight()) {
            nativeW = mGlView.getWidth();
            nativeH = (mGlView.getWidth() * 3) / 4;
            viewX = 0;
            viewY = (mGlView.getHeight() - nativeH) / 2;
        }
        else {
            nativeW = mGlView.getWidth();
            nativeH = mGlView.getHeight();
            viewX = 0;
            viewY = 0;
        }
        // Clearing the surface first makes the native side drop the old one; if the holder or its
        // surface is null, the surface stays cleared.
        nativeSetSurface(null, 0,0,0,0);
        if (holder != null && holder.getSurface() != null) {
            nativeSetSurface(holder.getSurface(), viewX, viewY, nativeW, nativeH);
        }
    }

    /**
     * Pauses and detaches native rendering, and clears mReady so beginDrawing returns null until
     * setResolution runs again.
     */
    public void onSurfaceDestroyed(SurfaceHolder holder)
    {
        nativeOnPause();
        nativeSetSurface(null, 0,0,0,0);
        mReady = false;
    }

    boolean isReady()
    {return mReady;}

    /**
     * Returns the OSD pixel buffer, width by height RGBA, with mLock still held; the caller writes
     * into it and must call endDrawing. A null result means the lock was already released.
     * strides[0] receives the row length in bytes.
     */
    protected ByteBuffer beginDrawing(int width, int height, int strides[/*1*/])
    {
        mLock.lock();
        if (mGlView.getVisuals() == null || mReady == false)
        {
            Log.w(TAG, "Drawing, visuals is null");
            mLock.unlock();
            return null;
        }

        if (mHandle == null)
        {
            Log.w(TAG, "Video, handle is null");
            mLock.unlock();
            return null;
        }

        GLHandle.GLOSD osd = mHandle.osd;

        // The OSD is rebuilt when none exists or its size changed; a request at the same size
        // reuses the buffer and keeps the previous pixels.
        if (osd == null || osd.size.width != width || osd.size.height != height)
        {
            if (osd != null) osd.release();

            osd = mHandle.new GLOSD();
            mHandle.osd = osd;
            osd.size.width  = width;
            osd.size.height = height;

            GLHandle.TextureBox texBox = mHandle.new TextureBox();
            InitTexture(width, height, texBox);

            //Malloc...
            try{
                // Four bytes per RGBA texel across the padded texture width: a 300x100 OSD gets a
                // 512x128 texture, stride 2048 and a buffer of 2048*128 = 262144 bytes.
                texBox.stride = texBox.size.width * 4;
                osd.texBox = texBox;
                osd.osdBits = ByteBuffer.allocate(osd.texBox.stride * osd.texBox.size.height);
                //Release old picture data
                System.gc();
            }
            catch (OutOfMemoryError e){
                Log.e(TAG, "Entering OutOfMemory Error");
                // No OSD without its buffer; the caller gets null and will not call endDrawing.
                mHandle.osd = null;
                mLock.unlock();
                return null;
            }
        }

        // Marking the OSD dirty makes the next presentOSD upload the buffer to its texture.
        strides[0] = osd.texBox.stride;
        osd.shouldUpdate = true;

        // An empty buffer has nothing to write into, so the lock is given back through endDrawing
        // before null is returned.
        if (osd.osdBits.capacity() == 0)
        {
            endDrawing();
            return null;
        }

        return osd.osdBits;
    }

    /**
     * Releases the lock taken by beginDrawing; an unlock from a thread that does not hold it
     * throws IllegalMonitorStateException, which is caught and printed here.
     */
    protected void endDrawing()
    {
        try
        {
            mLock.unlock();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same locking contract as beginDrawing: a true result leaves mLock held until endVideo, and
     * a false one leaves no entry and the lock released.
     * planes and strides are out arrays with one entry per plane, up to three.
     */
    protected boolean beginVideo(int id, int width, int height, int format, byte planes[/*3*/][], int strides[/*3*/])
    {
        // On success, planes[i] is the live backing array for plane i and strides[i] its row
        // length in bytes; the caller writes the frame there and calls endVideo.
        mLock.lock();
        GLHandle.GLVideo video = null;

        Visuals visuals = null;

        if (mGlView != null)
            visuals = mGlView.getVisuals();

        if (visuals == null)
        {
            Log.w(TAG, "Video, visuals is null");
            mLock.unlock();
            return false;
        }
        if (mHandle == null)
        {
            Log.w(TAG, "Video, handle is null");
            mLock.unlock();
            return false;
        }
        int index = mHandle.FindVideo(id);
        if (index >= 0)
            video = mHandle.video.get(index);
        // The existing entry and its arrays are kept only when format and size match and it
        // already has planes; any other case releases it and allocates anew.
        boolean bReuse = (video != null
                && video.format == format
                && video.size.width == width
                && video.size.height == height
                && video.texBox.size() != 0);
        if (bReuse)
        {
            // Reused arrays still hold the previous frame; the caller overwrites them in place.
            for (int i=0; i<video.texBox.size(); i++)
            {
                planes[i] = video.videoBits.get(i);
                strides[i] = video.texBox.get(i).stride;
            }
        }
        else
        {
            if (video != null) video.release();

            video = mHandle.new GLVideo();
            // A new entry takes the slot where the old one for this id was found, otherwise it is
            // appended, so FindVideo keeps finding one entry per id.
            if (index >= 0)
            {
                if (mHandle.video.size() == 0)
                    mHandle.video.add(video);
                else
                    mHandle.video.set(index, video);
            }
            else
                mHandle.video.add(video);

            video.id = id;
            video.format = format;
            video.size.width = width;
            video.size.height = height;

            switch (format)
            {
                // three planes, chroma planes at half size
                case 2:
                {
                    // Plane 0 is full size and planes 1 and 2 are half width and half height, with
                    // integer division: 641x481 gives chroma planes of 320x240.
                    int v_div[] = {1,2,2};

                    for (int i=0; i<3; i++)
                    {
                        GLHandle.TextureBox texBox = mHandle.new TextureBox();
                        // Each plane gets its own power-of-two texture and a one-byte-per-texel
                        // stride equal to the padded width, so 640x480 becomes a 1024x512 Y
                        // texture and 512x256 U and V textures.
                        InitTexture(width/v_div[i], height/v_div[i], texBox);
                        texBox.stride = texBox.size.width;
                        video.texBox.add(texBox);
                    }

                    for(int i = 0; i < video.texBox.size(); i++){
                        boolean bNeedTryAgain = false;
                        try
                        {
                            //Malloc...
                            GLHandle.TextureBox texBox = video.texBox.get(i);
                            // Each plane array spans the whole padded texture, stride*height
                            // bytes: 1024*512 = 524288 for a 640x480 luma plane, so glTexImage2D
                            // can upload it unchanged.
                            video.videoBits.add(new byte[texBox.stride * texBox.size.height]);
                            planes[i] = video.videoBits.get(i);
                            strides[i] = texBox.stride;
                        }
                        catch (OutOfMemoryError e)
                        {
                            Log.e(TAG, "Entering OutOfMemory Error");
                            //Release old picture data
                            System.gc();
                            bNeedTryAgain = true;
                        }
                        // One retry after System.gc; if the second allocation also fails, the
                        // entry is removed from the handle and the lock released before returning
                        // false.
                        if(bNeedTryAgain){
                            bNeedTryAgain = false;
                            try {

                                GLHandle.TextureBox texBox = video.texBox.get(i);
                                video.videoBits.add(new byte[texBox.stride * texBox.size.height]);
                                planes[i] = video.videoBits.get(i);
                                strides[i] = texBox.stride;
                            }catch (OutOfMemoryError e2){
                                Log.e(TAG, "Still entering OutOfMemory Error");
                                mHandle.video.remove(video);
                                mLock.unlock();
                                return false;
                            }
                        }
                    }
                    break;

                }
                // one packed plane, 4 bytes per pixel
                case 1:{
                    // A 640x480 RGBA frame gets a 1024x512 texture, stride 4096 and a 4096*512 =
                    // 2097152 byte buffer.
                    GLHandle.TextureBox texBox = mHandle.new TextureBox();
                    InitTexture(width, height, texBox);
                    // Four bytes per RGBA texel across the padded texture width, so the buffer is
                    // the whole texture that presentTexture uploads.
                    texBox.stride = texBox.size.width * 4;

                    //Malloc...

                    video.texBox.add(texBox);

                    for(int i = 0; i < video.texBox.size(); i++){
                        boolean bNeedTryAgain = false;
                        try
                        {

                            video.videoBits.add(new byte[video.texBox.get(i).stride * video.texBox.get(i).size.height]);
                            planes[i] = video.videoBits.get(i);
                            strides[i] = texBox.stride;
                        }
                        catch (OutOfMemoryError e)
                        {
                            Log.e(TAG, "Entering OutOfMemory Error");
                            //Release old picture data
                            System.gc();
                            bNeedTryAgain = true;
                        }
                        if(bNeedTryAgain){
                            bNeedTryAgain = false;
                            try {
                                GLHandle.TextureBox texBox2 = video.texBox.get(i);
                                video.videoBits.add(new byte[texBox2.stride * texBox2.size.height]);
                                planes[i] = video.videoBits.get(i);
                                strides[i] = texBox.stride;
                            }catch (OutOfMemoryError e2){
                                Log.e(TAG, "Still entering OutOfMemory Error");
                                mHandle.video.remove(video);
                                mLock.unlock();
                                return false;
                            }
                        }
                    }
                    break;


                }
                default:
                {
                    // Unknown format: drop the entry, which has no planes, and free the lock.
                    mHandle.video.remove(video);
                    mLock.unlock();
                    return false;
                }
            }
        }

        // Set on both the reuse and new paths so the next presentTexture uploads every plane of
        // this entry.
        video.shouldUpdate = true;
        return true;
    }

    /**
     * Releases the lock taken by a successful beginVideo; the id is not used here.
     */
    protected void endVideo(int id)
    {
        try
        {
            mLock.unlock();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates GL buffer names for video and OSD geometry; each index buffer must be bound to
     * GL_ELEMENT_ARRAY_BUFFER before glBufferData, because the data goes to whichever buffer is
     * bound.
     */
    protected void setupVBOs()
    {
        //Vertex
        GLES20.glGenBuffers(3, mHandle.vertexBuffer, 0);

        //Index
        GLES20.glGenBuffers(1, mHandle.indexBuffer, 0);

        // Uploads the shared GLHandle.Indices into the freshly bound index buffer, sized by the
        // buffer's capacity in bytes.
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandle.indexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, GLHandle.Indices.capacity(), GLHandle.Indices, GLES20.GL_STATIC_DRAW);

        //OSD Vertex
        GLES20.glGenBuffers(1, mHandle.osd_vertexBuffer, 0);

        //OSD Index
        GLES20.glGenBuffers(1, mHandle.osd_indexBuffer, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mHandle.osd_indexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, GLHandle.osd_Indices.capacity(), GLHandle.osd_Indices, GLES20.GL_STATIC_DRAW);
    }

    /**
     * Draws one frame under mLock so no producer can be mid-write in a buffer being uploaded.
     */
    public void update() {
        mLock.lock();
        _update();
        // The flag is cleared before saving, so a failed save is not retried on later frames.
        if (m_bDoSnapshot == true) {
            m_bDoSnapshot = false;
            IntBuffer intb = IntBuffer.allocate(4);
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, intb);
            // Runs after _update while mLock is held, so the read sees the frame just drawn: the
            // viewport's x, y, width and height.
            saveScreenShot(intb.get(0), intb.get(1), intb.get(2), intb.get(3));
        }
        mLock.unlock();
    }

    /**
     * Chooses the folder from m_sFileDir: "Ext", "Root", "Data" or "Pic" map to the matching
     * storage root, and any other value falls back to external storage; m_sFileSubDir is appended
     * in every case.
     */
    private void saveScreenShot(int x, int y, int w, int h) {
        try {
            Bitmap bmp = grabPixels(x, y, w, h);
            File fileDir;
            // compareTo(...) == 0 is an exact, case-sensitive match, so "ext" takes the fallback
            // branch.
            if (m_screenshotConf.m_sFileDir.compareTo("Ext") == 0)
                fileDir = new File(Environment.getExternalStorageDirectory()
                        + "/" + m_screenshotConf.m_sFileSubDir);
            else if (m_screenshotConf.m_sFileDir.compareTo("Root") == 0)
                fileDir = new File(Environment.getRootDirectory()
                        + "/" + m_screenshotConf.m_sFileSubDir);
            else if (m_screenshotConf.m_sFileDir.compareTo("Data") == 0)
                fileDir = new File(Environment.getDataDirectory()
                        + "/" + m_screenshotConf.m_sFileSubDir);
            else if (m_screenshotConf.m_sFileDir.compareTo("Pic") == 0)
                fileDir = new File(m_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                        + "/" + m_screenshotConf.m_sFileSubDir);
            else
                fileDir = new File(Environment.getExternalStorageDirectory()
                        + "/" + m_screenshotConf.m_sFileSubDir);

            fileDir.mkdirs();
            String fileName;

            // Name is prefix + counter + extension, for example "shot" + 7 + ".jpg" gives
            // "shot7.jpg"; the counter goes up before the write, so a failed write still uses up
            // that number.
            fileName = m_screenshotConf.m_sFileName + m_screenshotConf.m_nFileNumber +
                    m_screenshotConf.m_sFileExt;
            m_screenshotConf.m_nFileNumber++;
            
            File file = new File(fileDir, fileName);
            file.createNewFile();
            
            try (FileOutputStream fos = new FileOutputStream(file)) {
                // An extension of exactly ".png" selects PNG and any other selects JPEG;
                // m_nFileCompression is the quality passed to Bitmap.compress.
                bmp.compress(
                    (m_screenshotConf.m_sFileExt.compareTo(".png") == 0) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                            m_screenshotConf.m_nFileCompression, fos);
                fos.flush();
            }

            // Also adds the same bitmap to the media store, which stores its own copy apart from
            // the file written above.
            MediaStore.Images.Media.insertImage(m_context.getContentResolver(), bmp, fileName, null);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Log.e(TAG, "Fail to save screenshot");
        }
    }

    /**
     * Returns the width by height region at (x, y) of the current framebuffer as a top-down ARGB
     * bitmap; the read starts at row 0 and spans y+height rows, then skips the first y rows while
     * copying.
     */
    private Bitmap grabPixels(int x, int y, int width, int height){
        // Holds every row from 0 up to the top of the region: x=0, y=555, 1080x810 reads 1080*1365
        // ints, then keeps 1080*810 of them in bt.
        int b[] = new int[width*(y+height)];
        int bt[] = new int[width*height];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        // The read starts at column x but is stored with a row length of width, so the index
        // (i+y)*width+j in the loop addresses column x+j of framebuffer row i+y.
        GLES20.glReadPixels(x, 0, width, y+height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        // glReadPixels fills rows bottom-up in RGBA byte order. Each row from row y up is moved to
        // its mirrored row, and the bytes at bits 0-7 and 16-23 are swapped to get the ARGB ints
        // that Bitmap expects.
        for(int i=0; i<height; i++)
        {//remember, that OpenGL bitmap is incompatible with Android bitmap
            //and so, some correction need.
            for(int j=0; j<width; j++)
            {
                int pix=b[(i+y)*width+j];
                // pb moves bits 16-23 down to 0-7 and pr moves bits 0-7 up to 16-23, while the
                // mask keeps alpha and green; 0xFF0000FF becomes 0xFFFF0000.
                int pb=(pix>>16)&0xff;
                int pr=(pix<<16)&0x00ff0000;
                int pix1=(pix&0xff00ff00) | pr | pb;
                bt[(height-i-1)*width+j]=pix1;
            }
        }
        return Bitmap.createBitmap(bt, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Expects to run on the GL thread with mLock held and mHandle built by setResolution; it
     * clears to the resource colour, draws each view's frame, then the OSD on top.
     */
    protected void _update() {
        GLES20.glClearColor(m_glRed, m_glGreen, m_glBlue, 1.0f); // set background color
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The viewport rectangle from setResolution also drives the pixel-to-clip mapping in
        // createVertex and createOSDVertex.
        GLES20.glViewport(mViewPortX, mViewPortY, mViewPortWidth, mViewPortHeight);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);

        Visuals visuals = mGlView.getVisuals();

        if (visuals == null) {
            Log.w(TAG, "visuals is null");
            return;
        }

        View view[] = visuals.getView();
        if (view == null) {
            Log.w(TAG, "get no view");
            return;
        }

        // Views whose Channel has no video entry are skipped, so the background colour shows
        // through there.
        for (int i = 0; i < view.length; i++) {
            int videoIndex = mHandle.FindVideo(view[i].Channel());
            if (videoIndex >= 0) {
                GenTextureIfNeed(videoIndex);
                presentTexture(videoIndex, view[i]);
                // clear() puts the index buffer's position back to 0, so glDrawElements reads the
                // indices from the start.
                GLHandle.Indices.clear();
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, GLHandle.Indices.capacity(), GLES20.GL_UNSIGNED_BYTE, GLHandle.Indices);

            }
        }

        // The OSD is placed at the top-left corner of view[viewIndex] at its own pixel size,
        // unscaled; view here is the array fetched above.
        if (mHandle.osd != null) {
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            // Example: viewport 1280x720, view at (0,0) and a 300x100 OSD give a quad from (-1, 1)
            // to (-0.53125, 0.722).
            FloatBuffer vertexBuffer = createOSDVertex(mViewPortWidth, mViewPortHeight, view[viewIndex].X(), view[viewIndex].Y(),
                    mHandle.osd.size.width, mHandle.osd.size.height);
            GenTextureIfNeed();
            presentOSD(vertexBuffer);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, GLHandle.osd_Indices.capacity(), GLES20.GL_UNSIGNED_BYTE, GLHandle.osd_Indices);
        }

        GLES20.glDisable(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Draws the OSD with the RGBA program; vertex attributes point into the interleaved buffer at
     * float offsets 0, 3 and 7 with a 36-byte stride.
     */
    protected void presentOSD( FloatBuffer vertexBuffer )
    {
        GLES20.glUseProgram(mHandle.osd_programHandle);

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mHandle.osd_positionSlot, 3, GLES20.GL_FLOAT, false,
                ( 3 + 4 + 2 ) * BYTE_PER_FLOAT, vertexBuffer);
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(mHandle.osd_colorSlot, 4, GLES20.GL_FLOAT, false,
                ( 3 + 4 + 2 ) * BYTE_PER_FLOAT, vertexBuffer);
        vertexBuffer.position(7);
        GLES20.glVertexAttribPointer(mHandle.osd_texCoordSlot, 2, GLES20.GL_FLOAT, false,
                ( 3 + 4 + 2 ) * BYTE_PER_FLOAT, vertexBuffer);

        // osdBits was made by ByteBuffer.allocate, so array() exists; wrapping it gives a view at
        // position 0 without copying pixels.
        ByteBuffer buffer = ByteBuffer.wrap(mHandle.osd.osdBits.array());
        buffer.order(ByteOrder.nativeOrder());
        buffer.position(0);

        int width = mHandle.osd.texBox.size.width;
        int height = mHandle.osd.texBox.size.height;

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandle.osd.texBox.texture[0] );
        // Texture data is uploaded only when beginDrawing marked the OSD dirty; otherwise the
        // texture keeps its last upload and the draw reuses it.
        if (mHandle.osd.shouldUpdate) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        }
        GLES20.glUniform1i(mHandle.textureUniformOSD, 0);

        // Cleared after the upload so an unchanged OSD costs no upload on later frames.
        mHandle.osd.shouldUpdate = false;
    }

    protected void presentTexture(int index, View view) {
        // A one-plane frame holds RGBA pixels: it is drawn through the OSD's RGBA program.
        boolean rgba = mHandle.video.get(index).format == 1;
        // The attribute slots and sampler uniform below must come from the same program chosen
        // here, hence the matching rgba choices.
        GLES20.glUseProgram(rgba ? mHandle.osd_programHandle : mHandle.programHandle);
        FloatBuffer vertexBuffer;

        if(!mGlView.isZoomable())
        {
            vertexBuffer = createVertex(index, mViewPortWidth, mViewPortHeight, view.X(), view.Y(),
                    view.Width(), view.Height());
        }
        else
        {
            Size fullDim = mGlView.zoomDimension();
            RectF rf     = mGlView.zoomView();

            // Scales the full image so the zoom rectangle fills it: full 1280x720 with zoom rect
            // (320,180)-(960,540) gives 1280*1280/640 = 2560 by 720*720/360 = 1440.
            float  zoomedFullDimX = fullDim.width  * fullDim.width  / rf.width();
            float  zoomedFullDimY = fullDim.height * fullDim.height / rf.height();

            // Shifts the enlarged image so the zoom rectangle's corner lands at the origin:
            // -2560*320/1280 = -640 and -1440*180/720 = -360.
            int   fullX   = (int)(-zoomedFullDimX * rf.left / fullDim.width);
            int   fullY   = (int)(-zoomedFullDimY * rf.top  / fullDim.height);
            int   fullW   = (int)(zoomedFullDimX);
            int   fullH   = (int)(zoomedFullDimY);

            vertexBuffer = createVertex(index, mViewPortWidth, mViewPortHeight, fullX, fullY,
                    fullW, fullH);
        }

        // Same interleaved layout as the OSD: position at float 0, colour at float 3, texture
        // coordinate at float 7, 36 bytes per vertex.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(rgba ? mHandle.osd_positionSlot : mHandle.positionSlot, 3, GLES20.GL_FLOAT, false,
                (3 + 4 + 2) * BYTE_PER_FLOAT, vertexBuffer);

        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(rgba ? mHandle.osd_colorSlot : mHandle.colorSlot, 4, GLES20.GL_FLOAT, false,
                (3 + 4 + 2) * BYTE_PER_FLOAT, vertexBuffer);

        vertexBuffer.position(7);
        GLES20.glVertexAttribPointer(rgba ? mHandle.osd_texCoordSlot : mHandle.texCoordSlot, 2, GLES20.GL_FLOAT, false,
                (3 + 4 + 2) * BYTE_PER_FLOAT, vertexBuffer);

        GLHandle.GLVideo video = mHandle.video.get(index);

        // Each plane array covers its whole padded texture, so the upload size matches texBox.size
        // exactly.
        for (int i = 0; i < video.texBox.size(); i++) {
            ByteBuffer buffer = ByteBuffer.wrap(video.videoBits.get(i));
            buffer.order(ByteOrder.nativeOrder());
            buffer.position(0);

            GLHandle.TextureBox texBox = video.texBox.get(i);
            int width = texBox.size.width;
            int height = texBox.size.height;

            // Plane i goes to texture unit i and its sampler: Y on 0, U on 1, V on 2. A one-plane
            // frame binds only TextureOSD, as RGBA.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texBox.texture[0]);
            if (video.shouldUpdate) {
                int glFormat = rgba ? GLES20.GL_RGBA : GLES20.GL_LUMINANCE;
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat,
                        width, height, 0, glFormat, GLES20.GL_UNSIGNED_BYTE,
                        buffer);
            }

            if (i == 0)
                GLES20.glUniform1i(rgba ? mHandle.textureUniformOSD : mHandle.textureUniformY, 0);
            else if (i == 1)
                GLES20.glUniform1i(mHandle.textureUniformU, 1);
            else if (i == 2)
                GLES20.glUniform1i(mHandle.textureUniformV, 2);
        }

        // Cleared so frames whose planes were not rewritten by beginVideo are drawn from the
        // textures already on the GPU.
        video.shouldUpdate = false;
    }

    /**
     * Must run on the GL thread, since it recreates the handle and compiles shaders; it takes
     * mLock so no producer is holding a buffer of the handle being replaced.
     */
    protected void setResolution(int x, int y, int w, int h) {
        mLock.lock();
        SetViewPort(x, y, w, h);
        reInitialize();
        // Set after initialize returns, whether or not shader compilation threw, because
        // initialize catches the exception.
        mReady = true;
        mLock.unlock();
    }

    /**
     * Replacing the handle drops every video entry and the OSD, so the next begin calls allocate
     * fresh buffers and textures for the new GL state.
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
     * Compilation and link failures are printed and not passed on to the caller.
     */
    protected void initialize() {
        try {
            compileShaders();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no handle has been built yet.
     */
    protected void flush() {
        mLock.lock();
        if(mHandle == null)
        {
            mLock.unlock();
            return;
        }
        // Releases and drops every video entry, so the next beginVideo for any id allocates new
        // planes and textures.
        for (GLHandle.GLVideo video : mHandle.video)
            video.release();
        mHandle.video.clear();
        mLock.unlock();
    }

    /**
     * Stores the rectangle only; _update applies it to GL on each frame.
     */
    protected void SetViewPort(int x, int y, int width, int height)
    {
        mViewPortX = x;
        mViewPortY = y;
        mViewPortWidth = width;
        mViewPortHeight = height;
    }

    /**
     * Rounds each dimension up to the nearest power of two from 16 to 4096: 640 gives 1024, 100
     * gives 128, 10 gives 16; a dimension above 4096 leaves that side 0.
     */
    protected boolean InitTexture(int width, int height, GLHandle.TextureBox texBox)
    {
        int dim[] = {16, 32, 64, 128, 256, 512, 1024, 2048, 4096};
        int w = 0, h = 0;

        for (int i=0; i<dim.length; i++)
        {
            if (dim[i] >= width)
            {
                w = dim[i];
                break;
            }
        }
        for (int i=0; i<dim.length; i++)
        {
            if (dim[i] >= height)
            {
                h = dim[i];
                break;
            }
        }
        // Only the padded size is set here; the texture name is created later by GenTextureIfNeed
        // on the GL thread.
        texBox.size.width  = w;
        texBox.size.height = h;
        return true;
    }

    /**
     * Creates the OSD texture name on first use after a new OSD is built; presentOSD binds
     * texture[0], so this must run before it.
     */
    protected void GenTextureIfNeed()
    {
        if(mHandle.osd.shouldGenTexture)
        {
            GLES20.glGenTextures(1, mHandle.osd.texBox.texture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandle.osd.texBox.texture[0] );

            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            mHandle.osd.shouldGenTexture = false;
        }
    }

    /**
     * Creates one texture per plane of the given entry, with linear filtering, once per new entry.
     */
    protected void GenTextureIfNeed(int index)
    {
        GLHandle.GLVideo video = mHandle.video.get(index);
        if (video.shouldGenTexture)
        {
            for (int i=0; i<video.texBox.size(); i++)
            {
                GLHandle.TextureBox texBox = video.texBox.get(i);

                GLES20.glGenTextures(1, texBox.texture, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texBox.texture[0] );
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            }
            video.shouldGenTexture = false;
        }
    }

    /**
     * Returns a compiled shader name, or throws when creation or compilation fails; a shader that
     * fails to compile is deleted before the throw.
     */
    protected int compileShader(String shaderSource, int type) throws Exception
    {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0)
        {
            throw new Exception("glCreateShader null");
        }
        GLES20.glShaderSource(shader, shaderSource);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // A status of 0 means compilation failed.
        if (compileStatus[0] == 0)
        {
            GLES20.glDeleteShader(shader);
            throw new Exception("glGetShaderiv null");
        }
        return shader;
    }

    /**
     * Attaches both shaders and links; on failure the info log is written, the program deleted and
     * a RuntimeException thrown, which initialize also catches.
     */
    protected void linkProgram( int program, int vertexShader, int fragmentShader) throws Exception
    {
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // A status of 0 means the link failed.
        if (linkStatus[0] == 0)
        {
            Log.e(TAG, GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("failed to link program");
        }
    }

    /**
     * Builds two programs into mHandle: a YUV program sampling three luminance textures and an
     * RGBA program sampling one texture, and looks up their attribute slots and uniform locations.
     */
    protected void compileShaders() throws Exception
    {
        String vertexShaderSource = "" +
                "attribute vec4 Position;"+
                "attribute vec4 SourceColor;" +
                "attribute vec2 TexCoordIn;" +
                "uniform   mat3 ScaleMat;" +
                "uniform   vec4 TranslateMat;" +
                "uniform   vec4 ScaleAjustShiftMat;" +
                "varying   vec2 TexCoordOut;" +
                "varying   vec4 DestinationColor;" +
                "void main(void) {" +
                "DestinationColor = SourceColor;" +
                "gl_Position = DestinationColor * Position;" +
                "TexCoordOut = TexCoordIn;" +
                "}";
        // Subtracts 16/255 from luma and 128/255 from both chroma samples, then forms each RGB
        // channel as a dot product of that vector with one of three constant rows; alpha is fixed
        // at 1.
        String fragmentShaderSource = "" +
                "varying mediump vec4 DestinationColor;" +
                "varying mediump vec2 TexCoordOut;" +
                "uniform sampler2D TextureY;" +
                "uniform sampler2D TextureU;" +
                "uniform sampler2D TextureV;" +
                "const mediump vec3 delYuv     = vec3(-16.0/255.0 , -128.0/255.0 , -128.0/255.0);" +
                "const mediump vec3 matYUVRGB1 = vec3(1.164,    0.0 ,  1.596  );" +
                "const mediump vec3 matYUVRGB2 = vec3(1.164, -0.391 , -0.813  );" +
                "const mediump vec3 matYUVRGB3 = vec3(1.164,  2.018 ,   0.0   );" +
                "void main(void){"+

                "mediump vec3 yuvColor;"+
                "mediump vec2 texcoord;"+
                "texcoord = TexCoordOut * 1.0;"+

                "yuvColor.x = texture2D( TextureY, TexCoordOut ).x;"+
                "yuvColor.y = texture2D( TextureU, texcoord ).x;"+
                "yuvColor.z = texture2D( TextureV, texcoord ).x;"+
                "yuvColor += delYuv;"+

                "mediump vec4 rgbColor;"+
                "rgbColor.x = dot(yuvColor,matYUVRGB1);"+
                "rgbColor.y = dot(yuvColor,matYUVRGB2);"+
                "rgbColor.z = dot(yuvColor,matYUVRGB3);"+
                "rgbColor.w = 1.0;"+

                "gl_FragColor = rgbColor;"+
                "}";

        int vertexShader, fragmentShader;
        {
            vertexShader = compileShader(vertexShaderSource, GLES20.GL_VERTEX_SHADER);
            fragmentShader = compileShader(fragmentShaderSource, GLES20.GL_FRAGMENT_SHADER);
            mHandle.programHandle = GLES20.glCreateProgram();
            if (mHandle.programHandle == 0)
            {
                throw new Exception("glCreateProgram null");
            }
            linkProgram(mHandle.programHandle, vertexShader, fragmentShader);

            // The program is made current so the attribute arrays enabled below are ready when
            // presentTexture draws with it.
            GLES20.glUseProgram(mHandle.programHandle);
            mHandle.positionSlot = GLES20.glGetAttribLocation(mHandle.programHandle, "Position");
            mHandle.colorSlot = GLES20.glGetAttribLocation(mHandle.programHandle, "SourceColor");
            mHandle.texCoordSlot = GLES20.glGetAttribLocation(mHandle.programHandle, "TexCoordIn");
            GLES20.glEnableVertexAttribArray(mHandle.positionSlot);
            GLES20.glEnableVertexAttribArray(mHandle.colorSlot);
            GLES20.glEnableVertexAttribArray(mHandle.texCoordSlot);

            mHandle.scaleMat            = GLES20.glGetUniformLocation(mHandle.programHandle, "ScaleMat");
            mHandle.scaleAjustShiftMat  = GLES20.glGetUniformLocation(mHandle.programHandle, "ScaleAjustShiftMat");
            mHandle.translateMat        = GLES20.glGetUniformLocation(mHandle.programHandle, "TranslateMat");

            mHandle.textureUniformY = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureY");
            mHandle.textureUniformU = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureU");
            mHandle.textureUniformV = GLES20.glGetUniformLocation(mHandle.programHandle, "TextureV");
        }
        //OSD
        {
            // Position is multiplied by the vertex colour, which createVertex and createOSDVertex
            // set to all 1.0, so positions pass through unchanged.
            String vertexShaderSourceOSD =
                    "attribute vec4 Position;" +
                            "attribute vec4 SourceColor;" +
                            "attribute vec2 TexCoordIn;" +
                            "varying   vec2 TexCoordOut;" +
                            "varying   vec4 DestinationColor;" +
                            "void main(void) {" +
                            "DestinationColor = SourceColor;" +
                            "gl_Position = DestinationColor * Position;" +
                            "TexCoordOut = TexCoordIn;" +
                            "}";
            // Output is the texel multiplied by the vertex colour, white in practice, so texel
            // alpha drives the blending set in presentOSD.
            String fragmentShaderSourceOSD =
                    "varying mediump vec4 DestinationColor;" +
                            "varying mediump vec2 TexCoordOut;" +
                            "uniform sampler2D TextureOSD;" +
                            "void main(void){" +
                            "gl_FragColor = DestinationColor * texture2D(TextureOSD, TexCoordOut);" +
                            "}";

            vertexShader = compileShader(vertexShaderSourceOSD, GLES20.GL_VERTEX_SHADER);
            fragmentShader = compileShader(fragmentShaderSourceOSD, GLES20.GL_FRAGMENT_SHADER);

            mHandle.osd_programHandle = GLES20.glCreateProgram();
            if (mHandle.osd_programHandle == 0)
            {
                throw new Exception("glCreateProgram null");
            }

            linkProgram( mHandle.osd_programHandle, vertexShader, fragmentShader );

            mHandle.osd_positionSlot = GLES20.glGetAttribLocation(mHandle.osd_programHandle, "Position");
            mHandle.osd_colorSlot = GLES20.glGetAttribLocation(mHandle.osd_programHandle, "SourceColor");
            mHandle.osd_texCoordSlot = GLES20.glGetAttribLocation(mHandle.osd_programHandle, "TexCoordIn");
            GLES20.glEnableVertexAttribArray(mHandle.osd_positionSlot);
            GLES20.glEnableVertexAttribArray(mHandle.osd_colorSlot);
            GLES20.glEnableVertexAttribArray(mHandle.osd_texCoordSlot);
            mHandle.textureUniformOSD = GLES20.glGetUniformLocation(mHandle.osd_programHandle, "TextureOSD");
        }
    }

    /**
     * Maps a pixel rectangle in the viewport to clip space and crops the texture to the frame's
     * real size inside its padded texture.
     */
    protected FloatBuffer createVertex(int index, float vpWidth, float vpHeight, int x, int y, int w, int h)
    {
        float t_left      = x;
        float t_top       = y;
        float t_width     = w;
        float t_height    = h;

        // Pixels become the -1..1 range with y flipped: viewport 1280x720 and rect (0,0,640,360)
        // give left -1, top 1, right 0, bottom 0.
        float left         = ( t_left   * 2 ) / vpWidth   - 1;
        float top          = 1 - ( t_top    * 2 ) / vpHeight;
        float right        = ( ( t_left + t_width )  * 2 ) / vpWidth   - 1;
        float bottom       = 1 - ( ( t_top  + t_height ) * 2 ) / vpHeight;
        float z            = 0;
        float r, g, b, a;
        r = g = b = a = 1.0f;

        GLHandle.GLVideo video = mHandle.video.get(index);
        GLHandle.TextureBox box = video.texBox.get(0);
        // Texture coordinates stop at the used part: a 640x480 frame in a 1024x512 texture reaches
        // 0.625 across and 0.9375 down.
        float texLeft = 0;
        float texRight = 1.0f * video.size.width / box.size.width;
        float texBottom = 1.0f * video.size.height/ box.size.height;
        float texTop = 0;

        // Four vertices of nine floats each: right-bottom, right-top, left-top, left-bottom.
        float vVertices[] = { right, bottom, z, r, g, b, a, texRight, texBottom,
                right,  top,    z, r, g, b, a, texRight, texTop,
                left,   top,    z, r, g, b, a, texLeft, texTop,
                left,  bottom,  z, r, g, b, a, texLeft, texBottom			  };

        // A direct buffer in native byte order is needed because glVertexAttribPointer reads it
        // from native code.
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vVertices.length
                * BYTE_PER_FLOAT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(vVertices);
        vertexBuffer.position(0);

        return vertexBuffer;
    }

    /**
     * Same mapping as createVertex, but texture coordinates come from the OSD's size within its
     * padded texture.
     */
    protected FloatBuffer createOSDVertex(int vpWidth, int vpHeight, int x, int y, int w, int h)
    {
        float t_left      = x;
        float t_top       = y;
        float t_width     = w;
        float t_height    = h;

        float left         = ( t_left   * 2 ) / vpWidth   - 1;
        float top          = 1 - ( t_top    * 2 ) / vpHeight;
        float right        = ( ( t_left + t_width )  * 2 ) / vpWidth   - 1;
        float bottom       = 1 - ( ( t_top  + t_height ) * 2 ) / vpHeight;
        float z            = 0;
        float r, g, b, a;
        r = g = b = a = 1.0f;

        float texLeft = 0;
        // A 300x100 OSD in a 512x128 texture samples up to 300/512 = 0.586 across and 100/128 =
        // 0.781 down.
        float texRight = 1.0f * ( mHandle.osd.size.width ) / ( mHandle.osd.texBox.size.width );
        float texTop = 0;
        float texBottom = 1.0f * ( mHandle.osd.size.height ) / ( mHandle.osd.texBox.size.height );

        float vVertices[] = {	right, bottom, z, r, g, b, a, texRight, texBottom,   //Vertice 0: Right Bottom
                right, top, z, r, g, b, a, texRight, texTop,   //Vertice 1: Right Top
                left, top, z, r, g, b, a, texLeft, texTop,   //Vertice 2: Left Top
                left, bottom, z, r, g, b, a, texLeft, texBottom   //Vertice 3: Left Bottom
        };

        ByteBuffer bb = ByteBuffer.allocateDirect(vVertices.length * BYTE_PER_FLOAT);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vVertices);
        vertexBuffer.position(0);

        return vertexBuffer;
    }

    /**
     * Asks the native side to schedule a frame.
     */
    public void requestRender()
    {
    	nativeRequestRender();
    }

    /**
     * Only records the request and its settings; the save happens inside the next update, on the
     * render thread.
     */
    public void DoSnapShot(ICatchScreenshotConfig config) {
        m_bDoSnapshot = true;
        m_screenshotConf = config;
    }

    //native method...
    public native void nativeInit();
    @Override
    public native void nativeRelease();
    public native void nativeOnResume();
    public native void nativeOnPause();
    /**
     * Passes the drawing rectangle in view pixels; the code above passes a null surface with a
     * zero rectangle to detach.
     */
    public native void nativeSetSurface(Surface surface, int x, int y, int width, int height);
    public native void nativeRequestRender();
}
