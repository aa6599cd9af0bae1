/*
 * Holds a 2D triangle mesh as vertex coordinates and 16-bit indices, and mirrors them into a pair
 * of GL buffer objects. Geometry is set by a constructor or by createRect; init uploads it, bind
 * and unbind attach the buffers for drawing, and delete frees them. Every GL call needs the thread
 * that holds the current GLES20 context. An optional AllocationTracker records the vertex buffer
 * handle between init and delete.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import android.opengl.GLES20;
import android.util.Log;

public class GLStripe2d {

    /**
     * Packed x, y pairs, two floats per vertex.
     */
    public float[] vertices;
    public short[] indices;

    public AllocationTracker allocationTracker;

    /**
     * Zero means no buffer is held, and delete relies on that.
     */
    public int iVertexBuffer = 0;
    public int iIndexBuffer = 0;

    public GLStripe2d() {
    }

    public GLStripe2d(float left, float top, float right, float bottom) {
        createRect(left, top, right, bottom);
    }

    public GLStripe2d(float[] vertices, short[] indices) {
        this.vertices = vertices;
        this.indices = indices;
    }

    public void setAllocationTracker(AllocationTracker tracker) {
        allocationTracker = tracker;
    }

    /**
     * Vertex 0 is top-left, 1 bottom-left, 2 bottom-right and 3 top-right. The indices form two
     * triangles, 0-1-2 and 2-3-0, that share the diagonal from vertex 0 to vertex 2. This only
     * replaces the arrays, so init must run again to upload them.
     */
    public void createRect(float left, float top, float right, float bottom) {
        vertices = new float[] {
                left, top,
                left, bottom,
                right, bottom,
                right, top
        };
        indices = new short[] {
                0, 1, 2,
                2, 3, 0
        };
    }

    /**
     * Both buffer names are generated in one call. After each upload glGetError is checked, and
     * any error becomes a GlException. The tracker entry is added last, only once both uploads
     * have succeeded.
     */
    public void init() throws GlException {
        int[] buffers = new int[2];

        GLES20.glGenBuffers(2, buffers, 0);

        iVertexBuffer = buffers[0];
        iIndexBuffer = buffers[1];

        int glError = 0;

        GlBuffer.setFloatBuffer(iVertexBuffer, GLES20.GL_ARRAY_BUFFER, vertices);
        if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", glError);
        }
        GlBuffer.setShortBuffer(iIndexBuffer, GLES20.GL_ELEMENT_ARRAY_BUFFER, indices);
        if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", glError);
        }

        if (allocationTracker != null) {
            allocationTracker.addAllocation(getClass().getSimpleName(), iVertexBuffer);
        }
    }

    public void delete() {
        int[] buffers = new int[2];
        int bufcount = 0;

        // Each held handle is copied for deletion and its field zeroed, so a second call to delete
        // issues no GL call.
        if (iVertexBuffer != 0) {
            buffers[0] = iVertexBuffer;

            if (allocationTracker != null) {
                allocationTracker.removeAllocation(getClass().getSimpleName(), iVertexBuffer);
            }

            iVertexBuffer = 0;
            bufcount++;
        }

        if (iIndexBuffer != 0) {
            buffers[1] = iIndexBuffer;
            iIndexBuffer = 0;
            bufcount++;
        }

        // Errors from deletion are only logged, so cleanup never throws.
        if (bufcount > 0) {
            GLES20.glDeleteBuffers(bufcount, buffers, 0);

            int glError = GLES20.GL_NO_ERROR;
            if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                Log.w(getClass().getSimpleName(), "error deleting buffers " + GlException.getGlErrorMessage(glError));
            }
        }
    }

    /**
     * Must follow init. Binding both targets lets draw calls read vertices and indices from these
     * buffers.
     */
    public void bind() throws GlException {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, iVertexBuffer);
        int glError = GLES20.glGetError();
        if (glError != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", glError);
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, iIndexBuffer);
        if ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("error binding buffers", glError);
        }
    }

    public void unbind() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Forgets both handles without freeing them in GL, so a following delete does nothing.
     */
    public void clearHandle() {
        iVertexBuffer = 0;
        iIndexBuffer = 0;
    }

    public int getVertexHandle() {
        return iVertexBuffer;
    }

    public int getIndexHandle() {
        return iIndexBuffer;
    }

}
