/*
 * Uploads Java arrays into GL buffer objects. The static helpers copy the values into direct,
 * native-ordered NIO buffers. They then bind the target, upload with GL_STATIC_DRAW, check
 * glGetError and unbind again. GLStripe2d uses them for its vertex and index data. The instance
 * fields only pair a handle with its target type.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlBuffer {

    public int type;
    public int bufferHandle;

    public GlBuffer(int bufferHandle, int type) {
        this.bufferHandle = bufferHandle;
        this.type = type;
    }

    public static void setFloatBuffer(int bufferHandle, int type, float[] values) throws GlException {
        FloatBuffer floatBuffer = createFloatBuffer(values);
        // The size passed to GL is in bytes, so 8 floats give 32 bytes.
        setBufferData(bufferHandle, type, floatBuffer, values.length * 4);
    }

    public static void setShortBuffer(int bufferHandle, int type, short[] values) throws GlException {
        ShortBuffer shortBuffer = createShortBuffer(values);
        setBufferData(bufferHandle, type, shortBuffer, values.length * 2);
    }

    /**
     * Ends by binding 0, so a successful upload leaves no buffer bound to the target.
     */
    public static void setBufferData(int bufferHandle, int type, Buffer buffer, int size) throws GlException {
        GLES20.glBindBuffer(type, bufferHandle);
        GLES20.glBufferData(type, size, buffer, GLES20.GL_STATIC_DRAW);

        int glError = GLES20.glGetError();

        if (glError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error creating vertex buffer", glError);
        }

        GLES20.glBindBuffer(type, 0);
    }

    public static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer result;
        // a float is 4 bytes, therefore we multiply the number of
        // vertices with 4.

        ByteBuffer vbb = ByteBuffer.allocateDirect(values.length * 4);
        // GL reads this memory directly, so the buffer must be direct and in the device's byte
        // order.
        vbb.order(ByteOrder.nativeOrder());
        result = vbb.asFloatBuffer();
        result.put(values);
        // Rewinding to 0 makes GL read from the first value, not from the end position that put
        // left.
        result.position(0);
        return result;
    }

    public static ShortBuffer createShortBuffer(short[] values) {
        ShortBuffer result;
        // Two bytes per short, so 6 indices need 12 bytes.
        ByteBuffer ibb = ByteBuffer.allocateDirect(values.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        result = ibb.asShortBuffer();
        result.put(values);
        result.position(0);
        return result;
    }

}
