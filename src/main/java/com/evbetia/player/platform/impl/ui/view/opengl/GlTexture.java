/*
 * Owns one GL_TEXTURE_2D handle. init generates the texture and sets nearest or linear filtering
 * with clamp-to-edge wrapping. It then uploads the bitmap as mip level 0 and reports the handle to
 * an optional tracker. delete frees the texture and reports the removal. clearHandle and setHandle
 * drop or adopt a handle without any GL call. The handle is volatile, so threads other than the GL
 * thread read its latest value.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class GlTexture  {

	public volatile int textureHandle = 0;
	/**
	 * use smooth scaling
	 */
	public boolean antialias = false;
	
	public AllocationTracker allocationTracker;
	
	/**
	 * allows tracking texture allocation/deallocation
	 */
	public void setAllocationTracker(AllocationTracker allocationTracker) {
		this.allocationTracker = allocationTracker;
	}

	/**
	 * Reused as the out- and in-array for glGenTextures and glDeleteTextures.
	 */
	public final int[] textureHandles = new int[1]; 
	
	/**
	 * allocates a texture and uploads the bitmap into it
	 * 
	 * should be called in GLThread
	 */
	public void init(Bitmap bitmap) throws GlException {
		GLES20.glGenTextures(1, textureHandles, 0);
		textureHandle  = textureHandles[0];
		// A handle of 0 means generation failed.
		if (textureHandle == 0) {
			GlException.throwGlError("error creating texture");
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);

		// antialias must be set before init, because filtering is fixed on the texture at this
		// point.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, antialias ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, antialias ? GLES20.GL_LINEAR : GLES20.GL_NEAREST);
		
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

		// The format and pixel type come from the bitmap, and the texture stays bound after this
		// call.
		GLUtils.texImage2D(
				GLES20.GL_TEXTURE_2D, 
				0, 
				bitmap, 
				0);
		if (allocationTracker != null) {
			allocationTracker.addAllocation(this.getClass().getSimpleName(), textureHandle);
		}
	}
	
	public void bind() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);
	}
	public void unbind() {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	public void delete() {
		if (textureHandle != 0) {
			// The handle is copied back because setHandle may have replaced the one generated by
			// init.
			textureHandles[0] = textureHandle;
			GLES20.glDeleteTextures(1, textureHandles, 0);
			if (allocationTracker != null) {
				allocationTracker.removeAllocation(this.getClass().getSimpleName(), textureHandle);
			}
			// Resetting to 0 makes a second delete do nothing.
			textureHandle = 0;
		}
	}
	/**
	 * do not delete underlying texture
	 */
	public void clearHandle() {
		textureHandle = 0;
	}
	
	/**
	 * adopts an existing texture handle
	 */
	public void setHandle(int textureHandle) {
		this.textureHandle = textureHandle;
	}
	public int getHandle() {
		return textureHandle;
	}
}
