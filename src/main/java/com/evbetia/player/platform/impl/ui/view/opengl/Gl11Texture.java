/*
 * Creates a 2D GLES 1.x texture from a Bitmap and frees it again. init generates a handle, binds
 * it, sets filtering and edge clamping, and uploads the bitmap as mip level 0. delete releases the
 * handle and zeroes it, so repeated calls are harmless.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLException;
import android.opengl.GLUtils;

public class Gl11Texture {

    public int textureHandle = 0;
    /**
     * Read only inside init, so it must be set before init is called: true picks linear filtering
     * and false picks nearest.
     */
    public boolean antialias = false;

    public void init(Bitmap bitmap) throws GLException {
        int[] textureHandles = new int[1];

        GLES10.glGenTextures(1, textureHandles, 0);

        textureHandle = textureHandles[0];
        // glGenTextures leaves zero when it cannot create a name, so zero is treated as failure.
        if (textureHandle == 0) {
            Gl11Exception.throwGlError("error creating texture");
        }

        GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, textureHandle);

        GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER,

        antialias ? GLES10.GL_LINEAR : GLES10.GL_NEAREST);
        GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER,
        antialias ? GLES10.GL_LINEAR : GLES10.GL_NEAREST);

        GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameteri(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);

        // Uploads into the texture bound above, which stays bound after init returns.
        GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public void delete() {
        if (textureHandle != 0) {
            GLES10.glDeleteTextures(1, new int[] {
                textureHandle
            }, 0);
            textureHandle = 0;
        }
    }
}
