/*
 * Chooses one of two drawing paths in the constructor: a GLSurfaceView renderer that draws on
 * request, or a native renderer that takes the surface callbacks itself. Exactly one of mRender
 * and mNativeRender is non-null, and every decoder call, surface callback and render request is
 * forwarded to that one. The Visuals are built once, at the first nonzero size, and kept in a
 * volatile field so a reader on another thread sees them once set. Pinch gestures update mZoom and
 * mZoomView, which the native renderer reads when it draws.
 */
package bridavex.swiftconnection;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

import bridavex.swiftconnection.Type.Size;

/**
 * The live view's surface. It draws through GLPanelRender, or through NativeGLRender when the
 * Preference asks for native rendering, builds its Visuals once its size is known, hands the
 * decoder's calls to the renderer and keeps the zoom a pinch sets in single-channel view.
 */
public class GLPanel extends GLSurfaceView {

    private final int mChannels;
    final GLPanelRender mRender;
    final NativeGLRender mNativeRender;
    private volatile Visuals mVisuals;

    private float mZoom = 1f;
    private float mPinchStartSpan;
    private float mPinchStartZoom;
    private final RectF mZoomView = new RectF();

    public GLPanel(Context context, int channels, boolean nativeRender) {
        super(context);
        mChannels = channels;
        if (nativeRender) {
            mRender = null;
            mNativeRender = new NativeGLRender(this, context);
        } else {
            mNativeRender = null;
            mRender = new GLPanelRender(this);
            // The GLES 2 context version has to be set before setRenderer, and setRenderMode only
            // works once a renderer is set, so this order is required.
            setEGLContextClientVersion(2);
            setRenderer(mRender);
            // The view draws only when requestRender is called, not continuously.
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }
    }

    public Visuals getVisuals() {
        return mVisuals;
    }

    /** Builds the layouts for the channel count, portrait or landscape, and starts on 2x2 (1x1 for one channel). */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Later size changes keep the Visuals already built; a zero width or height means layout
        // isn't finished yet.
        if (mVisuals != null || w == 0 || h == 0)
            return;
        // The orientation argument is 1 when the view is taller than wide and 2 otherwise.
        Visuals visuals = new Visuals(getContext(), this, mChannels, h > w ? 1 : 2, w, h);
        // The 2x2 layout is preferred; 1x1 is used when the channel count gives no 2x2 layout.
        if (visuals.m2x2Visual != null)
            visuals.next2x2Visual(0);
        else if (visuals.m1x1Visual != null)
            visuals.next1x1Visual(0);
        // Assigned last, so no reader sees the Visuals before its first page has been chosen.
        mVisuals = visuals;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // In native mode no Renderer was set on this view, so GLSurfaceView's own handling is
        // skipped and the native renderer takes the surface.
        if (mNativeRender != null)
            mNativeRender.onSurfaceCreated(holder);
        else
            super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mNativeRender != null)
            mNativeRender.onSurfaceChanged(holder, w, h);
        else
            super.surfaceChanged(holder, format, w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mNativeRender != null)
            mNativeRender.onSurfaceDestroyed(holder);
        else
            super.surfaceDestroyed(holder);
    }

    // The decoder's calls, made by the native media dispatcher.

    boolean beginVideo(int channel, int width, int height, int format, byte[][] yuv, int[] stride) {
        // Both renderers share this pairing: beginVideo fills yuv and stride with the buffers the
        // decoder writes into and returns false when it refuses the frame, such as one of an
        // unknown format; endVideo then finishes that channel's frame.
        return mNativeRender != null ? mNativeRender.beginVideo(channel, width, height, format, yuv, stride)
                : mRender.beginVideo(channel, width, height, format, yuv, stride);
    }

    void endVideo(int channel) {
        if (mNativeRender != null)
            mNativeRender.endVideo(channel);
        else
            mRender.endVideo(channel);
    }

    /**
     * The same begin and end pairing for the overlay: the returned buffer is written between
     * beginDrawing and endDrawing.
     */
    ByteBuffer beginDrawing(int width, int height, int[] stride) {
        return mNativeRender != null ? mNativeRender.beginDrawing(width, height, stride)
                : mRender.beginDrawing(width, height, stride);
    }

    void endDrawing() {
        if (mNativeRender != null)
            mNativeRender.endDrawing();
        else
            mRender.endDrawing();
    }

    @Override
    public void requestRender() {
        if (mNativeRender != null)
            mNativeRender.requestRender();
        else
            super.requestRender();
    }

    /** Saves the next frame the native renderer draws. */
    public void DoSnapShot(ICatchScreenshotConfig config) {
        // Snapshots go only through the native renderer, so this may only be called when native
        // rendering is on.
        mNativeRender.DoSnapShot(config);
    }

    // Zoom, read by NativeGLRender.presentTexture.

    /** Only in single view: a split page showing the same channel sends no message 37 to drop the zoom. */
    public boolean isZoomable() {
        // mZoom above 1 means a pinch has enlarged the view; onTouchEvent never lets it fall below
        // 1.
        return mZoom > 1f && mVisuals.mPreference.getDivide() == 1;
    }

    /** The size of the single view the zoom rectangle lies in. */
    public Size zoomDimension() {
        // In single view the first cell is the only one.
        View view = mVisuals.getView()[0];
        return new Size(view.Width(), view.Height());
    }

    /** The part of the single view that fills it when zoomed. */
    public RectF zoomView() {
        return mZoomView;
    }

    /** Drops the zoom; the live view does so when the layout changes. */
    void resetZoom() {
        mZoom = 1f;
    }

    /** A pinch in single-channel view zooms by the change of the fingers' span, about their midpoint. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, ignored ones included, so the gesture keeps coming here;
        // one-finger touches and split layouts change nothing.
        if (mVisuals == null || mVisuals.mPreference.getDivide() != 1 || event.getPointerCount() != 2)
            return true;
        // The span is the distance between the first two pointers.
        float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger starts a pinch: its span and the current zoom become the baseline
            // for later moves.
            mPinchStartSpan = span;
            mPinchStartZoom = mZoom;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mPinchStartSpan > 0) {
            Size full = zoomDimension();
            // The zoom is relative to the pinch's start and floored at 1: a start span of 80, a
            // current span of 160 and a start zoom of 1 give zoom 2, so half the view's width and
            // height is shown.
            mZoom = Math.max(1f, mPinchStartZoom * span / mPinchStartSpan);
            float w = full.width / mZoom;
            float h = full.height / mZoom;
            // The single view is centred vertically in the panel, as the renderers place it.
            float x = (event.getX(0) + event.getX(1)) / 2;
            // For a 1280-tall panel and a 540-tall view, 370 pixels are subtracted, which puts y
            // in the view's own coordinates.
            float y = (event.getY(0) + event.getY(1)) / 2 - (getHeight() - full.height) / 2f;
            // The clamp keeps the rectangle inside the view: with a view 800 wide, w = 400 and x =
            // 700, left would be 500 and is clamped to 800 - 400 = 400.
            float left = Math.min(Math.max(x - w / 2, 0), full.width - w);
            float top = Math.min(Math.max(y - h / 2, 0), full.height - h);
            mZoomView.set(left, top, left + w, top + h);
        }
        return true;
    }
}
