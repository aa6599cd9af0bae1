/*
 * Draws a scrolling text as a strip of textured rectangles with OpenGL ES 2.0. Each TextSlice is
 * painted into one shared bitmap, handed to a slot texture and uploaded on the GL thread; a
 * TextSlice's data holds the slot index of its texture, while GLSlice geometry is indexed by
 * render position. onInitialize sizes the pools, onSurfaceCreated resets handles and builds the
 * shader program, and onSurfaceChanged rebuilds geometry and the first textures. drawFrame then
 * moves every slice with one translation matrix. A switcher thread prepares incoming slices
 * through onPrepareSlice, and the first textures are kept so a restarted cycle can reuse them.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.evbetia.player.platform.impl.ui.view.opengl.AllocationTracker;
import com.evbetia.player.platform.impl.ui.view.opengl.GLStripe2d;
import com.evbetia.player.platform.impl.ui.view.opengl.GlBuffer;
import com.evbetia.player.platform.impl.ui.view.opengl.GlException;
import com.evbetia.player.platform.impl.ui.view.opengl.GlProgram;
import com.evbetia.player.platform.impl.ui.view.opengl.GlTexture;
import com.evbetia.player.platform.impl.ui.view.render.IGlRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.RenderLog;
import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class RollingTextGLRenderer extends RollingTextRendererBase implements IGlRenderer {

    /**
     * Geometry per render position; drawSlice picks its entry by the absolute render index.
     */
    public GLSlice[] glAllocatedSlices;
    /**
     * Texture slots indexed by the value a TextSlice holds in its data, so a slice entering the
     * strip takes over the slot of the slice that left.
     */
    public GLSliceTexture[] glAllocatedSliceTextures;
    /**
     * Share the GL handles of the textures uploaded in onSurfaceChanged, so onResetOnCycleRestart
     * and prepareSliceTexture can reuse them instead of drawing again.
     */
    public GLSliceTexture[] glInitialTextures;

    public RollingTextGLRenderer(CharSequence text, float targetViewWidth, float targetViewHeight, boolean isHorizontal, boolean isPositiveDirection, float speed) {
        super(text, targetViewWidth, targetViewHeight, isHorizontal, isPositiveDirection, speed);
        // markPaint exists only in debug mode, and prepareSliceTexture uses it only then.
        if(drawDebugSliceMark) markPaint = new Paint();
    }

    public AllocationTracker allocationTracker;

    public Bitmap sliceBitmap;
    public Canvas sliceCanvas;

    public int renderSliceCount;

    @Override
    public void onInitialize() {
        // The bitmap is kept when it is at least as large as a slice, so it may be larger than
        // needed; onSurfaceChanged scales texture coordinates to the part actually used.
        if(sliceBitmap == null || sliceBitmap.getWidth() < sliceWidth || sliceBitmap.getHeight() < sliceHeight) {
            if (sliceBitmap != null) {
                sliceBitmap.recycle();
            }
            sliceBitmap = Bitmap.createBitmap(sliceWidth, sliceHeight, Bitmap.Config.ARGB_8888);
            sliceCanvas = new Canvas(sliceBitmap);
        }
        // Pools only grow: with 4 slots and renderingSliceCount 6, slots 0 to 3 are copied over
        // with their GL handles and only 4 and 5 are new; a smaller count keeps the longer arrays.
        if(glAllocatedSlices == null || glAllocatedSlices.length<renderingSliceCount){
            int firstSlice = 0;
            GLSlice[] newSlices = new GLSlice[renderingSliceCount];
            GLSliceTexture[] newTextures = new GLSliceTexture[renderingSliceCount];
            GLSliceTexture[] newInitialTextures = new GLSliceTexture[renderingSliceCount];

            if(glAllocatedSlices!=null) {
                firstSlice = glAllocatedSlices.length;
                for (int i = 0; i < firstSlice; i++) {
                    newSlices[i] = glAllocatedSlices[i];
                    newTextures[i] = glAllocatedSliceTextures[i];
                    newInitialTextures[i] = glInitialTextures[i];

                }
            }
            for (int i = firstSlice; i < newSlices.length; i++) {

                newSlices[i] = new GLSlice(i, allocationTracker);

                newTextures[i] = new GLSliceTexture(allocationTracker);

                newInitialTextures[i] = new GLSliceTexture(allocationTracker);
            }
            glAllocatedSlices = newSlices;
            glAllocatedSliceTextures = newTextures;
            glInitialTextures = newInitialTextures;
        }
        renderSliceCount = renderingSliceCount;

    }

    @Override
    public void onDestroy() {
        // Only the bitmap is released here and no GL object is deleted; with the slot arrays null,
        // the next onInitialize rebuilds all three pools.
        if (sliceBitmap != null) {
            sliceBitmap.recycle();
        }
        sliceBitmap = null;
        sliceCanvas = null;

        glAllocatedSlices = null;
        glAllocatedSliceTextures = null;

    }

    /**
     * Paints a TextSlice into the shared bitmap and hands it to texture slot sliceIdx, storing
     * sliceIdx in the slice's data; the upload itself happens later on the GL thread in drawFrame
     * or drawSlice. The slot keeps a reference to sliceBitmap, not a copy of its pixels, so the
     * upload takes whatever the bitmap holds at that time. An exception is printed and swallowed;
     * if it occurs before setPrepared, the slice stays unprepared and drawSlice skips it.
     */
    public final void prepareSliceTexture(TextSlice slice, int sliceIdx) {
        GLSliceTexture sliceTexture = glAllocatedSliceTextures[sliceIdx];
        try {
            if (!slice.isEmpty()) {
                // Content indexes of renderingSliceCount or more have no initial texture and are
                // always drawn; testing that first also keeps the glInitialTextures lookup in
                // range.
                int sliceContentIndex = slice.getSliceIndex();
                // an initial slice already uploaded is reused when not preparing on the switcher thread
                if(sliceContentIndex>=renderingSliceCount || (!(glInitialTextures[sliceContentIndex].textureUploaded && Thread.currentThread()!=switcherThread))) {
                    slice.setData(sliceIdx);
                    SystemClock.elapsedRealtime();
                    if (!drawDebugSliceMark)
                        sliceBitmap.eraseColor(0);
                    else {
                        // Debug tint: the color is chosen by slot and shifted by (slot % 5) * 10,
                        // and the mask caps the alpha byte at 0xaf so the tint stays see-through.
                        int c = RenderLog.debugcolors[sliceIdx % RenderLog.debugcolors.length] + (sliceIdx % 5) * 10;
                        sliceBitmap.eraseColor(0xafffffff & c);
                        markPaint.setColor(Color.BLACK);
                        sliceCanvas.drawLine(0, 0, 10, sliceBitmap.getHeight(), markPaint);
                        sliceCanvas.drawLine(2, 2, 30, 2, markPaint);
                    }
                    // Clipping to the slice size keeps drawing inside the used part when the
                    // bitmap is larger.
                    sliceCanvas.save();
                    sliceCanvas.clipRect(0, 0, sliceWidth, sliceHeight);
                    slice.draw(sliceCanvas);
                    sliceCanvas.restore();
                    sliceTexture.setBitmap(sliceBitmap, sliceIdx);
                    slice.setPrepared(true);
                }else {
                    RenderLog.trace(getClass().getSimpleName(), "prepare slice on render thread, skip initial slice  "+sliceContentIndex);
                }
            } else {
                // Empty slices still claim the slot and count as prepared, but with a null bitmap
                // upload creates no texture, and drawSlice returns early for them.
                slice.setData(sliceIdx);
                sliceTexture.setBitmap(null, sliceIdx);
                slice.setPrepared(true);
            }
        } catch (Exception ex) {
            System.err.println("error preparing slice");
            ex.printStackTrace();
        }
    }

    @Override
    public void onPrepareSlice(SlicePipeline.SwitchedSlices sliceinfo) {
        // The added slice is prepared into the texture slot freed by the removed one, so a switch
        // without a removed slice has no slot to use.
        if(sliceinfo.removedSlice==null){
            throw new RuntimeException("no slice to remove, shouldn't happen");
        }
        prepareSliceTexture(sliceinfo.addedSlice, sliceinfo.removedSlice.getData());
    }

    /**
     * Set and cleared on the switcher thread; prepareSliceTexture compares against it to decide
     * whether an initial texture may be reused.
     */
    public Thread switcherThread=null;

    @Override
    public void onSwitcherThreadInit(){
        switcherThread = Thread.currentThread();
    }

    @Override
    public void onSwitcherThreadExit(){
        switcherThread = null;
    }

    @Override
    public void onSurfaceCreated(EGLConfig config, EGLContext context, EGLDisplay display, EGL10 gl10) throws Exception {
        // A new surface means a new GL context: handles from the old one are dropped with clear
        // rather than deleted, and the buffer id is reset so onSurfaceChanged generates a fresh
        // one.
        if (allocationTracker != null) {
            allocationTracker.clearAll();
            allocationTracker.setVerifyThread(Thread.currentThread());
        }

        if (glAllocatedSlices != null) {
            for (int i = 0; i < glAllocatedSlices.length; i++) {
                glAllocatedSlices[i].clear();
                glAllocatedSliceTextures[i].clear();
                glInitialTextures[i].clear();
            }
        }
        iTexVertices = 0;


        int[] maxTextures = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, maxTextures, 0);
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glGetIntegerv GL_MAX_TEXTURE_IMAGE_UNITS", err);
        }

        // drawSlice spreads slices over texture units by index modulo this count.
        maxTextureUnits = maxTextures[0];


        GLES20.glClearDepthf(1.0f);
        err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glClearDepthf", err);
        }
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glDisable GL_DEPTH_TEST", err);
        }
        GLES20.glDisable(GLES20.GL_DITHER);
        err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glDisable GL_DITHER", err);
        }
        GLES20.glFrontFace(GLES20.GL_CCW);
        err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glFrontFace", err);
        }

        // With counter-clockwise front faces and back-face culling, triangles that appear
        // clockwise on screen are not drawn.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error GL_CULL_FACE", err);
        }

        GLES20.glCullFace(GLES20.GL_BACK);
        err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error GL_BACK", err);
        }

        // Attribute and uniform lists are filled by the instance initializers below, so they are
        // complete by this call.
        program.createProgram(vertexShader, fragmentShader, attributes.toArray(new GlProgram.GLAttribLocation[attributes.size()]));

        GLES20.glUseProgram(program.getProgram());
        for (GlProgram.GLUniformLocation loc : uniforms) {
            // A missing location only logs a warning; the stored index is then whatever
            // glGetUniformLocation returned.
            loc.index = GLES20.glGetUniformLocation(program.getProgram(), loc.name);
            err = GLES20.glGetError();
            if (err != GLES20.GL_NO_ERROR) {
                Log.w(getClass().getSimpleName(), "can't get location for "+loc.name+" "+GlException.getGlErrorMessage(err));
            }
        }


        // Starts with no translation until drawFrame sets one from the current offset.
        Matrix.setIdentityM(vertexTransform, 0);
        GLES20.glUniformMatrix4fv(vTransform.index, 1, false, vertexTransform, 0);
        err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR) {
            GlException.throwGlError("surface error glUniformMatrix4fv", err);
        }

    }

    /**
     * Places a GLSlice in normalized device coordinates, where the view spans -1 to 1 on each
     * axis. Along the scroll axis the slice sits renderIndex slice lengths from the start edge; in
     * the positive direction the index is mirrored to -renderIndex-1 so the slices line up before
     * that edge. Example: pixelWidth 1000, sliceWidth 250 and renderIndex 1 give offsetx 0.5, xL
     * -0.5, xR 0; positive direction with renderIndex 0 gives xL -1.5, xR -1. The other axis uses
     * the draw offset, with y flipped because NDC y grows upward.
     */
    public final void setSliceBounds(GLSlice glSlice) {
        if (isHorizontal) {
            int x = glSlice.renderIndex;
            if (isPositiveDirection) {
                x = (-glSlice.renderIndex-1);
            }
            float offsety = 2f * drawOffsetY / pixelHeight;
            float offsetx = (float) (2f*x * sliceWidth) / pixelWidth;

            float xL = -1f + offsetx;
            float xR = -1f + offsetx + (float) (2f * sliceWidth) / pixelWidth;
            float yT = 1f - offsety;
            float yB = 1f - offsety - (float) (2f * sliceHeight) / pixelHeight;

            glSlice.setBounds(xL, yT, xR, yB);
        } else {
            int y = glSlice.renderIndex;
            if (isPositiveDirection) {
                y = (-glSlice.renderIndex-1);
            }

            float offsetx = 2f * drawOffsetX / pixelWidth;
            float offsety = (float) (2f*y * sliceHeight) / pixelHeight;
            float xL = -1f + offsetx;
            float xR = -1f + offsetx + (float) (2f * sliceWidth) / pixelWidth;
            float yT = 1f - offsety;
            float yB = 1f - offsety - (float) (2f * sliceHeight) / pixelHeight;
            glSlice.setBounds(xL, yT, xR, yB);
        }
    }

    /**
     * Written by onUpdatePerformed and read on the GL thread in drawFrame, hence volatile.
     */
    public volatile boolean updatePerformed = false;

    @Override
    public void onUpdatePerformed() {
        updatePerformed = true;
    }

    @Override
    public void onSurfaceChanged(int width, int height) throws Exception {
        if (drawStatsCounter != null) {
            drawStatsCounter.start();
        }

        // Frees GL objects from the previous layout; slot textures marked keepOnDelete only drop
        // their handles, and the initial textures then delete the shared GL textures themselves.
        for (int i = 0; i < glAllocatedSlices.length; i++) {
            glAllocatedSlices[i].delete();
            glAllocatedSliceTextures[i].delete();
            glInitialTextures[i].delete();
        }


        // Any allocation still tracked after this cleanup counts as a leak.
        if (allocationTracker != null && allocationTracker.getAllocationsSize() != 0) {
            RenderLog.error(getClass().getSimpleName(), "GL leak: " + allocationTracker.getAllocationsSize() + " resources retained after clean");
        }

        GLES20.glViewport(0, 0, width, height);
        pixelWidth = width;
        pixelHeight = height;

        // Texture coordinates cover only the slice part of a possibly larger bitmap: sliceWidth
        // 200 in a 256-wide bitmap gives 0.78125.
        float bitmaptw = (float) ((double) sliceWidth / sliceBitmap.getWidth());
        float bitmapth = (float) ((double) sliceHeight / sliceBitmap.getHeight());

        float[] texVertices = new float[]{
                0f, 0f,
                0f, bitmapth,
                bitmaptw, bitmapth,
                bitmaptw, 0f
        };

        int[] intarray = new int[1];
        // The coordinate buffer is generated once per context and refilled on every layout change.
        if(iTexVertices==0) {
            GLES20.glGenBuffers(1, intarray, 0);
            iTexVertices = intarray[0];
        }
        GlBuffer.setFloatBuffer(iTexVertices, GLES20.GL_ARRAY_BUFFER, texVertices);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, iTexVertices);
        GLES20.glVertexAttribPointer(vTexCoordinate.index, 2, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(vTexCoordinate.index);

        // Unbinding the buffer does not detach it from the vTexCoordinate attribute, which keeps
        // reading it in later draws.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);


        // Builds geometry and textures for the first renderingSliceCount slices in order. After
        // upload, each texture's handle is shared with its initial texture; keepOnDelete must come
        // after upload because upload resets that flag, and it lets later deletes of the slot
        // leave the shared GL texture alive.
        for (int slice = 0; slice < renderingSliceCount; slice++) {
            GLSlice glslice = glAllocatedSlices[slice];
            glslice.delete();
            setSliceBounds(glslice);
            glslice.upload();

            TextSlice textslice = renderingSlices.get(slice);
            prepareSliceTexture(textslice, slice);
            glAllocatedSliceTextures[slice].upload();

            glInitialTextures[slice].assign(glAllocatedSliceTextures[slice]);
            glAllocatedSliceTextures[slice].keepOnDelete(true);
        }

    }

    @Override
    public void onResetOnCycleRestart() throws GlException {
        // The strip must be back at content index 0, since the initial textures follow that order.
        if(renderingSlices.get(0).getSliceIndex()!=0) throw new RuntimeException("expected first slice on cycle restart");
        GLSliceTexture sliceTexture;
        // Slot i drops its current texture, takes the initial handle again and is marked prepared,
        // so no bitmap drawing or upload is needed.
        for (int slice = 0; slice < renderingSliceCount; slice++) {
            sliceTexture = glAllocatedSliceTextures[slice];
            sliceTexture.delete();
            sliceTexture.assign(glInitialTextures[slice]);
            sliceTexture.keepOnDelete(true);

            TextSlice textslice = renderingSlices.get(slice);
            textslice.setData(slice);
            textslice.setPrepared(true);
        }
    }

    public GlProgram program = new GlProgram();
    public List<GlProgram.GLAttribLocation> attributes = new ArrayList<>();
    public List<GlProgram.GLUniformLocation> uniforms = new ArrayList<>();


    /**
     * Moves each vertex by vTransform and passes the texture coordinate through.
     */
    public final String vertexShader =
            "uniform mat4 vTransform;" +
                    "attribute vec4 vPosition;" +
                    "attribute vec2 vTexCoordinate;" +
                    "varying vec2 fTexCoordinate;" +
                    "void main() {" +
                    "  gl_Position = vTransform*vPosition;" +
                    "  fTexCoordinate = vTexCoordinate;" +
                    "}";
    public GlProgram.GLUniformLocation vTransform = new GlProgram.GLUniformLocation("vTransform");
    {
        // Instance initializers run in text order, so these adds rely on the lists being declared
        // above.
        uniforms.add(vTransform);
    }
    public GlProgram.GLAttribLocation vPosition = new GlProgram.GLAttribLocation("vPosition", 1);
    {
        attributes.add(vPosition);
    }
    public GlProgram.GLAttribLocation vTexCoordinate = new GlProgram.GLAttribLocation("vTexCoordinate", 2);
    {
        attributes.add(vTexCoordinate);
    }
    /**
     * Samples the bound slice texture at the interpolated coordinate.
     */
    public final String fragmentShader =
            "precision mediump float;" +
                    "uniform sampler2D fTexture;" +
                    "varying vec2 fTexCoordinate;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D(fTexture, fTexCoordinate);" +
                    "}";
    public GlProgram.GLUniformLocation fTexture = new GlProgram.GLUniformLocation("fTexture");
    {
        uniforms.add(fTexture);
    }

    public int iTexVertices;
    public int pixelWidth;
    public int pixelHeight;

    public TimeStatCounter drawStatsCounter = new TimeStatCounter();

    public float[] vertexTransform = new float[16];
    public int maxTextureUnits=1;
    public final boolean fillTexture = true;
    public Paint markPaint;

    public long lastNoOffsetLog = 0;
    @Override
    public void drawFrame(long frameTime) throws Exception {
        // A layout update flagged from another thread is applied here on the GL thread by
        // rebuilding as if the surface had changed.
        if (updatePerformed) {
            updatePerformed = false;
            onSurfaceChanged(pixelWidth, pixelHeight);
        }

        // Drawing happens only when updateOffset returns true. The whole strip moves with one
        // translation: drawOffsetX 100 at pixelWidth 1000 shifts by 0.2. Vertical offsets are
        // negated because pixel y grows downward while NDC y grows upward.
        if(updateOffset(frameTime)) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            Matrix.setIdentityM(vertexTransform, 0);
            if (isHorizontal) {
                Matrix.translateM(vertexTransform, 0, 2 * drawOffsetX / pixelWidth, 0, 0);
            } else {
                Matrix.translateM(vertexTransform, 0, 0, -2 * drawOffsetY / pixelHeight, 0);
            }

            GLES20.glUniformMatrix4fv(vTransform.index, 1, false, vertexTransform, 0);

            drawSlices();

            // After drawing, textures that are prepared but not yet on the GPU are uploaded so
            // they are ready for the next frame.
            for (int i = 0; i < renderingSliceCount; i++) {
                TextSlice sinfo = renderingSlices.get(i);
                if (!sinfo.isEmpty() && sinfo.isPrepared() && !glAllocatedSliceTextures[sinfo.getData()].textureUploaded) {
                    glAllocatedSliceTextures[sinfo.getData()].upload();
                }
            }
        }else {
            // Only the timestamp is refreshed, at most once a second.
            if(SystemClock.elapsedRealtime()-lastNoOffsetLog>1000){
                lastNoOffsetLog = SystemClock.elapsedRealtime();
            }
        }
    }


    /**
     * Draws one slice with geometry from its render position and texture from its slot; a negative
     * realIndex selects the same geometry as its absolute value. Unprepared slices are skipped,
     * and a prepared texture still missing on the GPU is uploaded here.
     */
    @Override
    public void drawSlice(TextSlice sinfo, int realIndex, int pixelsOffset) throws GlException {
        if(sinfo.isEmpty()) return;
        int index = realIndex>=0?realIndex:-realIndex;
        GLSlice slice = glAllocatedSlices[index];
        GLSliceTexture sliceTexture = glAllocatedSliceTextures[sinfo.getData()];

        if(!sinfo.isPrepared()){
            return;
        }

        if (!sliceTexture.textureUploaded) {
            sliceTexture.upload();
        }
        // Slices rotate through texture units: with 16 units, index 17 uses unit 1.
        int tex = index % maxTextureUnits;

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + tex);
        GLES20.glUniform1i(fTexture.index, tex);

        sliceTexture.bind();
        slice.bind();

        // Offset 0 reads from whichever array buffer is bound now, so this must follow slice.bind.
        GLES20.glEnableVertexAttribArray(vPosition.index);
        GLES20.glVertexAttribPointer(vPosition.index, 2, GLES20.GL_FLOAT, false, 0, 0);


        // Index offset 0 reads from the bound element array buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, slice.getIndexLength(), GLES20.GL_UNSIGNED_SHORT, 0);
        slice.unbind();
        sliceTexture.unbind();
    }


    @Override
    public void onDestroyContext() throws Exception {

    }

    /**
     * Geometry for one render position; its rectangle's GL objects are counted by the allocation
     * tracker.
     */
    public static class GLSlice {
        public GLSlice(int sliceindex, AllocationTracker allocationTracker) {
            this.renderIndex = sliceindex;
            renderRect = new GLStripe2d();
            renderRect.setAllocationTracker(allocationTracker);
        }

        public GLStripe2d renderRect;
        public int renderIndex;

        /**
         * Deletes the previous rectangle before defining the new one; onSurfaceChanged calls
         * upload afterwards.
         */
        public void setBounds(float xL, float yT, float xR, float yB) {
            renderRect.delete();
            renderRect.createRect(xL, yT, xR, yB);
        }

        public void upload() throws GlException {
            delete();

            renderRect.init();
        }

        public void delete() {
            if (renderRect != null) renderRect.delete();
        }

        public int getIndexLength() {
            return renderRect.indices.length;
        }

        public void bind() throws GlException {
            renderRect.bind();
        }

        public void unbind() throws GlException {
            renderRect.unbind();
        }

        /**
         * Forgets handles without GL calls, for when the context that owned them is gone.
         */
        public void clear() {
            if (renderRect != null) {
                renderRect.clearHandle();
            }
        }
    }

    /**
     * GPU texture for one slot, created from a bitmap on upload.
     */
    public static class GLSliceTexture {
        public GLSliceTexture(boolean antialias) {
            texture.antialias = antialias;
        }
        public GLSliceTexture(AllocationTracker allocationTracker) {
            texture.antialias = true;
            texture.setAllocationTracker(allocationTracker);
        }

        public GlTexture texture = new GlTexture();

        public Bitmap textureBitmap;
        public boolean textureUploaded = false;
        /**
         * When true, delete only forgets the handle and leaves the GL texture, because another
         * GLSliceTexture shares it.
         */
        public boolean keepOnDelete = false;
        public int index;

        public void keepOnDelete(boolean b) {
            keepOnDelete = b;
        }

        /**
         * Marks the content as new, so the next upload replaces the GL texture.
         */
        public void setBitmap(Bitmap slicebitmap, int slice) {
            textureUploaded = false;
            this.textureBitmap = slicebitmap;
            this.index = slice;
        }

        /**
         * A null bitmap leaves no texture but still counts as uploaded; keepOnDelete is reset
         * because the slot no longer shares a handle.
         */
        public void upload() throws GlException {
            if (!textureUploaded) {
                delete();
                if (textureBitmap != null) {
                    texture.init(textureBitmap);
                }
                textureUploaded = true;
                keepOnDelete = false;
            }
        }

        /**
         * Shares the other texture's handle and upload state; the caller sets keepOnDelete so that
         * only one holder frees the GL texture.
         */
        public void assign(GLSliceTexture glSliceTextures) {
            texture.setHandle(glSliceTextures.texture.getHandle());
            textureUploaded = glSliceTextures.textureUploaded;
        }

        public void delete() {
            // A handle of 0 or less means no texture; the flag and index are reset either way.
            if (texture.getHandle() > 0) {
                if (!keepOnDelete) {
                    texture.delete();
                } else {
                    texture.clearHandle();
                }
            }
            textureUploaded = false;
            index = -1;
        }


        public void bind() throws GlException {
            texture.bind();
        }

        public void unbind() throws GlException {
            texture.unbind();
        }

        /**
         * Drops the handle without deleting it, for a lost context.
         */
        public void clear() {
            texture.clearHandle();
            textureUploaded = false;
            index = -1;
        }
    }
}
