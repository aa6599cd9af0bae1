/*
 * A GLSurfaceView that requires GLES 2.0, draws translucent RGBA8888 on top of other views and
 * renders continuously through RendererWrapper, which forwards to an IGlRenderer. onSurfaceChanged
 * stores the size and suspends drawing, and updateRenderer clears two frames before it
 * (re)initializes the renderer on the third when the size changed. setLayoutParams with a new size
 * blocks all drawing until the next onSurfaceChanged. Uncaught exceptions on the GL thread go to
 * handleError, which logs them and posts onRenderError to the main thread. The flags shared by the
 * UI and GL threads are volatile.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.platform.impl.ui.view.render.util.SurfaceViewUtil;
import com.evbetia.player.util.SystemUtil;
import com.evbetia.player.util.TimeStatCounter;

import java.util.concurrent.locks.LockSupport;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 *  Renders using OpenGL
 */
@SuppressLint("ViewConstructor")
public class GLRenderView extends GLSurfaceView implements IRendererView {

    public class RendererWrapper implements GLSurfaceView.Renderer {
    	public Thread glThread;
    	
        public volatile boolean terminated = false;
        public long lastFrameTime = System.nanoTime();
    	
    	public IGlRenderer renderer;
        public RendererWrapper(IGlRenderer renderer) {
            this.renderer = renderer;
        }
        
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        	// The handler is installed once per GL thread, so a surface recreated on the same
        	// thread is not handled twice.
        	if (Thread.currentThread() != this.glThread) {
        		this.glThread = Thread.currentThread();
        		this.glThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						try {
							handleError("glThread", ex);
						} catch (Throwable ex2) {
							ex2.printStackTrace();
						}
					}
				});
        	}
            try {
                renderer.onSurfaceCreated(config, null, null, null);
            } catch (Exception ex) {
                // Checked exceptions are wrapped so they escape the GL thread and reach the
                // uncaught-exception handler.
                throw new RuntimeException(ex);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
        	try {
        		surfaceWidth = width;
        		surfaceHeight = height;
        		// Restarting the count makes every size change wait through two cleared frames
        		// again.
        		suspendedDrawCount = 0;
        		suspendedDraw = true;
        		// This clears the block set at construction or by setLayoutParams, so
        		// updateRenderer may proceed.
        		renderSuspendedUntilChange = false;
        	} catch (Exception ex) {
        		throw new RuntimeException(ex);
            }
        }
        
        public final boolean updateRenderer() throws Exception {
        	// Trace after onSurfaceChanged: frame one moves the count from 0 to 1 and frame two
        	// from 1 to 2, both returning false; frame three sees 2 > 1, clears the suspension and
        	// returns true.
        	if (renderSuspendedUntilChange) {
        		return false;
        	}
			if (!suspendedDraw) {
				return true;
			}
			else if (suspendedDrawCount > 1) {
				suspendedDraw = false;
				suspendedDrawCount = 0;
				// rendererWidth starts at -1, so the first surface always initializes the
				// renderer.
				if (rendererWidth != surfaceWidth || rendererHeight != surfaceHeight) {
					rendererInitializing = true;
					// just created surface
					rendererWidth = surfaceWidth;
					rendererHeight = surfaceHeight;
					// setup renderer
					renderer.initialize(rendererWidth, rendererHeight);
					renderer.onSurfaceChanged(rendererWidth, rendererHeight);
					rendererInitializing = false;
				}
				return true;
			}
			else {
				suspendedDrawCount++;
				return false;
			}
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            try {
                // throttle: wait until at least 5 ms passed since the previous frame
                long timeDiff = 0;
                final long nanoSecsIn60FPS = 1000000000 / 60;

                // The wait asks for 1/60 s minus elapsed time minus 2 ms: after 1 ms it parks for
                // about 13.7 ms, and the loop re-checks in case the park returns early.
                while ((timeDiff = (System.nanoTime() - lastFrameTime)) < 5000000) {
                	long sleep = nanoSecsIn60FPS - timeDiff 
                			- 2000000; // we should prepare;
                    LockSupport.parkNanos(sleep);
                }
                
                lastFrameTime = System.nanoTime();
                
                // terminated is checked first, so a terminated view never initializes the renderer
                // again.
                if (!terminated && updateRenderer()) {
					renderer.onDrawFrame(System.nanoTime());
                }
                else {
                    // do not render before callback onSurfaceChanged
                	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    return;
				}

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public TimeStatCounter.TimeStatsData drawStats;
    public IGlRenderer renderer;
    
    /**
     * It starts true, so nothing is drawn before the first onSurfaceChanged.
     */
    public volatile boolean renderSuspendedUntilChange = true;
    public volatile boolean suspendedDraw = true; 
    public volatile int suspendedDrawCount = 0;
    public volatile boolean rendererInitializing = false;
    
    public int rendererWidth = -1;
    public int rendererHeight = -1;
    public volatile int surfaceWidth;
    public volatile int surfaceHeight;

	public RendererWrapper rendererWrapper; 
			
    @SuppressWarnings("deprecation")
	public GLRenderView(final Context context, IGlRenderer renderer) {
        super(context);
        AppContext.logger().trace(this, "renderer: using " + renderer.getClass().getSimpleName());
        
        this.setWillNotCacheDrawing(true);
        this.setWillNotDraw(true);

		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        // The device reports the major version in the upper 16 bits, so 0x20000 means GLES 2.0.
        if (configurationInfo.reqGlEsVersion < 0x20000) {
            throw new RuntimeException("EGL 2.0 or higher is required" );
        }

        setEGLContextClientVersion(2);
        
        setZOrderOnTop(true);
        // This requests 8 bits per RGBA channel and no depth or stencil buffer, which matches the
        // translucent holder format set below.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        
        getHolder().setFormat(PixelFormat.TRANSLUCENT);


        this.renderer = renderer;
        setRenderer(rendererWrapper = new RendererWrapper(renderer));

        setRenderMode(RENDERMODE_CONTINUOUSLY);
        
        getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (!SurfaceViewUtil.releaseSurfaceFix(GLRenderView.this)) {
					Log.v(this.getClass().getSimpleName(), "no fix for surface leak");
				}
			}
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
        	
        });
    }

    public void suspendRenderUntilChange() {
		renderSuspendedUntilChange = true;
    }
    
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layout) {
    	// A size of MATCH_PARENT (-1) never equals the surface width, so it always suspends
    	// drawing until the next surface change.
    	if (layout.width != this.surfaceWidth || layout.height != this.surfaceHeight) {
    		suspendRenderUntilChange();
    	}
    	super.setLayoutParams(layout);
    }
    
	@Override
	public IRenderer getRenderer() {
		return this.renderer;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public void onMeasure(int widthMs, int heightMs) {
		super.onMeasure(widthMs, heightMs);
	}	
	
	@Override
	public void terminate() {
		// onDrawFrame no longer draws once terminated, so the GL thread keeps off the renderer.
		rendererWrapper.terminated = true;
		if (this.renderer != null) {
			this.renderer.destroy();
		}
	};

	@Override
	public void resume() {
		if (this.renderer != null) {
			this.renderer.resume();
		}
	};

	@Override
	public void pause() {
		if (this.renderer != null) {
			this.renderer.pause();
		}
	};

	
	/**
	 * This may be called from any thread; posting to the main looper makes onRenderError run on
	 * the UI thread, which the Toast needs.
	 */
	public void handleError(String stageName, Throwable ex) {
		AppContext.logger().error(this, stageName, ex);
		final IFormattedString content = IFormattedText.FACTORY.createString(
				"GL rendering has failed, disable acceleration. Error in " + stageName + ": " + SystemUtil.getMessage(ex)
				);
		content.setTextColor(Color.RED, 0, content.length());
		final Throwable errorToShow = ex;
		final String where = stageName;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				onRenderError(content, where, errorToShow);
			}
			
		});
	}
	/**
	 * Subclasses override this to show the error differently.
	 */
	public void onRenderError(CharSequence errorText, String errorSource, Throwable errorToShow) {
		Toast.makeText(getContext(), errorText, Toast.LENGTH_LONG).show();
	}
	
}
