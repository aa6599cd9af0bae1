/*
 * Plays the same role as SurfaceRenderView, but on a non-opaque TextureView driven by its
 * SurfaceTextureListener callbacks. When the texture becomes available, the view wraps it in a
 * Surface kept in renderSurface and starts a DrawThread with the initial size. Later size changes
 * are forwarded to that thread and flagged. On destruction, the thread is stopped and joined, the
 * renderer destroyed, and the Surface released, in that order. pause, resume and terminate
 * delegate to the renderer.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import com.evbetia.player.app.conf.AppContext;

@SuppressLint("ViewConstructor")
public class TextureRenderView extends TextureView implements IRendererView, TextureView.SurfaceTextureListener,
        ICanvasProvider {

    public static final String TAG = "TextureRenderView";

    public DrawThread looperThread;
    public ICanvasRenderer renderer;

    public Surface renderSurface;

    public TextureRenderView(Context context, ICanvasRenderer renderer) {
        super(context);

        AppContext.logger().trace(this, "renderer: using " + renderer.getClass().getSimpleName());
        this.renderer = renderer;

        // A non-opaque TextureView lets transparent pixels show whatever lies behind the view.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // The wrapping Surface is kept so it can be released when the texture is destroyed.
        renderSurface = new Surface(surface);

        createFrameThread(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        looperThread.setSurfaceWidth(width);
        looperThread.setSurfaceHeight(height);
        looperThread.setSizeChanged(true);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // The draw thread is joined and the renderer destroyed before renderSurface is released.
        destroyFrameThread();
        destroyRenderSurface();
        // Returning true lets the TextureView release the SurfaceTexture itself once this callback
        // ends.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }

    public final void createFrameThread(int width, int height) {
        // Any earlier thread is joined and the renderer destroyed before the new thread starts.
        destroyFrameThread();

        // The thread gets the real size at once, because TextureView supplies it here and does not
        // follow up with a size-changed callback.
        looperThread = new DrawThread(this, renderer, width, height);
        looperThread.start();
    }

    private void destroyFrameThread() {
        if (looperThread != null) {

            looperThread.quit();
            try {
                looperThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            looperThread = null;
        }
        if (renderer != null) {
            renderer.destroy();
        }
    }

    public final void destroyRenderSurface() {
        if (renderSurface != null) {
            renderSurface.release();
            renderSurface = null;
        }
    }

    @Override
    public IRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void terminate() {
        if (renderer != null) {
            renderer.destroy();
        }
    }

    @Override
    public void resume() {
        if (renderer != null) {
            renderer.resume();
        }
    }

    @Override
    public void pause() {
        if (renderer != null) {
            renderer.pause();
        }
    }
}
