/*
 * Extends a renderer with the GL surface lifecycle: creation with the EGL objects, size changes,
 * per-frame drawing and loss of the context.
 */
package com.evbetia.player.platform.impl.ui.view.render;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * A renderer that draws with OpenGL ES 2 on the GL thread.
 */
public interface IGlRenderer extends IRenderer {
	/**
	 * Receives the EGL config, context and display the surface was created with.
	 */
	void onSurfaceCreated(EGLConfig config, EGLContext context, EGLDisplay display, EGL10 gl10) throws Exception;

	void onSurfaceChanged(int width, int height) throws Exception;

	void onDrawFrame(long frameNanoTime) throws Exception;

	/**
	 * Called when the GL context is gone, so GL resources are no longer valid
	 */
	void onDestroyContext() throws Exception;
}
