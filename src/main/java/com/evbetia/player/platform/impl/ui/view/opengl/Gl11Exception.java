/*
 * Helpers for the GLES 1.x path that turn GL error codes into Android's unchecked GLException and
 * into readable text. GlException does the same for GLES20, using a checked exception.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES10;
import android.opengl.GLException;

public class Gl11Exception {

    public static void throwGlError(String msg) throws GLException {
        throwGlError(msg, true);
    }

    /**
     * Reads the pending error with glGetError, which also resets it. It then throws with that code
     * whatever its value, even GL_NO_ERROR.
     */
    public static void throwGlError(String msg, boolean checkGlError) throws GLException {
        int glError = GLES10.glGetError();

        throw new GLException(glError, msg);
    }

    public static void throwGlError(String msg, int glError) throws GLException {
        throw new GLException(glError, msg);
    }

    /**
     * Maps the standard GLES 1.x error codes to a name with a short explanation. Any other code is
     * shown as GL_ERROR followed by its number.
     */
    public static String getGlErrorMessage(int error) {
        String detailMessage;
        switch (error) {
            case GLES10.GL_NO_ERROR:
                detailMessage = "GL_NO_ERROR (no specific error)";
                break;
            case GLES10.GL_INVALID_ENUM:
                detailMessage = "GL_INVALID_ENUM (an unacceptable value is specified for an enumerated argument)";
                break;
            case GLES10.GL_INVALID_VALUE:
                detailMessage = "GL_INVALID_VALUE (a numeric argument is out of range)";
                break;
            case GLES10.GL_INVALID_OPERATION:
                detailMessage = "GL_INVALID_OPERATION (the specified operation is not allowed in the current state)";
                break;
            case GLES10.GL_OUT_OF_MEMORY:
                detailMessage = "GL_OUT_OF_MEMORY (there is not enough memory left to execute the command)";
                break;
            default:
                detailMessage = "GL_ERROR(" + error + ")";
                break;
        }

        return detailMessage;
    }
}
