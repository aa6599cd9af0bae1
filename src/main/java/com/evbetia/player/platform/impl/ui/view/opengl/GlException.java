/*
 * A checked exception for GLES20 failures that carries the GL error code along with a readable
 * message. The static throwGlError helpers build the message from the caller's text plus the
 * description from getGlErrorMessage. GLStripe2d and GlBuffer call them when a glGetError check
 * fails.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

public class GlException extends Exception {

    public static final long serialVersionUID = 1L;

    /**
     * Stays -1 unless the constructor that takes a code is used, so a GL error can be told apart
     * from other failures.
     */
    public int code = -1;

    public GlException(String string) {
        super(string);
    }

    /**
     * Joins the two texts with a colon. For example, throwGlError("error binding buffers",
     * GL_INVALID_VALUE) yields "error binding buffers: GL_INVALID_VALUE (a numeric argument is out
     * of range)", with code set to that error.
     */
    public GlException(String string, String e, int code) {
        super(string + ": " + e);
        this.code = code;
    }

    public GlException(String string, Throwable e) {
        super(string, e);
    }

    public GlException(Throwable e) {
        super(e);
    }

    public static void throwGlError(String msg) throws GlException {
        throwGlError(msg, true);
    }

    /**
     * Fetches the current error itself, which resets it in GL, and throws even when the result is
     * GL_NO_ERROR.
     */
    public static void throwGlError(String msg, boolean checkGlError) throws GlException {
        int glError = GLES20.glGetError();

        throw new GlException(msg, getGlErrorMessage(glError), glError);
    }

    public static void throwGlError(String msg, int glError) throws GlException {
        throw new GlException(msg, getGlErrorMessage(glError), glError);
    }

    /**
     * Also covers GL_INVALID_FRAMEBUFFER_OPERATION, which the GLES 1.x helper lacks. Unknown codes
     * appear as GL_ERROR with their number.
     */
    public static String getGlErrorMessage(int error) {
        String detailMessage;
        switch (error) {
            case GLES20.GL_NO_ERROR:
                detailMessage = "GL_NO_ERROR (no specific error)";
                break;
            case GLES20.GL_INVALID_ENUM:
                detailMessage = "GL_INVALID_ENUM (an unacceptable value is specified for an enumerated argument)";
                break;
            case GLES20.GL_INVALID_VALUE:
                detailMessage = "GL_INVALID_VALUE (a numeric argument is out of range)";
                break;
            case GLES20.GL_INVALID_OPERATION:
                detailMessage = "GL_INVALID_OPERATION (the specified operation has failed or is not allowed in the current state)";
                break;
            case GLES20.GL_OUT_OF_MEMORY:
                detailMessage = "GL_OUT_OF_MEMORY (there is not enough memory left to execute the command)";
                break;
            case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                detailMessage = "GL_INVALID_FRAMEBUFFER_OPERATION (the command is trying to render to or read from the framebuffer while the currently bound framebuffer is not complete)";
                break;
            default:
                detailMessage = "GL_ERROR(" + error + ")";
                break;
        }

        return detailMessage;
    }
}
