/*
 * Hosts a canvas renderer on a SurfaceView whose surface is transparent and placed above the
 * window, with all drawing done by a separate DrawThread rather than onDraw. The SurfaceHolder
 * callbacks drive the lifecycle. Creation starts a DrawThread bound to this view and the renderer.
 * Size changes pass the new dimensions to that thread and raise its size-changed flag. Destruction
 * interrupts the log thread, joins the draw thread and destroys the renderer. pause, resume and
 * terminate go straight to the renderer, and lockCanvas/unlockCanvasAndPost hand the holder's
 * canvas to whoever draws.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evbetia.player.app.conf.AppContext;

@SuppressLint("ViewConstructor")
public class SurfaceRenderView extends SurfaceView implements IRendererView, ICanvasProvider {

    public static final String TAG = "SurfaceRenderView";

    public DrawThread looperThread;
    public ICanvasRenderer renderer;

    public Thread logThread;

    public SurfaceRenderView(Context context, ICanvasRenderer renderer) {
        super(context);

        AppContext.logger().trace(this, "renderer: using " + renderer.getClass().getSimpleName());
        this.renderer = renderer;

        // No onDraw pass is wanted, since every pixel reaches the surface through lockCanvas and
        // unlockCanvasAndPost on the draw thread.
        setWillNotDraw(true);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSPARENT);

        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                createFrameThread();
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                looperThread.setSurfaceWidth(width);
                looperThread.setSurfaceHeight(height);

                looperThread.setSizeChanged(true);
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                destroyLogThread();
                destroyFrameThread();
            }
        });
    }

    public final void createFrameThread() {
        // Stopping any previous thread first keeps at most one draw thread per view, even if
        // surfaceCreated is delivered again.
        destroyFrameThread();

        // The size starts at 0 by 0 because the holder reports the real dimensions through
        // surfaceChanged, which follows surfaceCreated.
        looperThread = new DrawThread(this, renderer,0,0);
        looperThread.start();
    }

    public final void destroyFrameThread() {
        if (looperThread != null) {

            looperThread.quit();
            try {
                // Joining before the renderer is destroyed below means the renderer is torn down
                // only after the draw thread has ended.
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

    public final void destroyLogThread() {
        if (logThread != null) {
            logThread.interrupt();
            logThread = null;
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

    @Override
    @Nullable
    public Canvas lockCanvas() {
        return getHolder().lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(@NonNull Canvas canvas) {
        getHolder().unlockCanvasAndPost(canvas);
    }
}
