/*
 * Builds rolling-text renderers of three kinds from one set of parameters. Each constructor gets
 * the text, target view size, axis, direction and speed in the same order, and the default kind is
 * the OpenGL renderer.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

public class RollingTextRenderFactory {

    public RollingTextGLRenderer createGlRenderer(RollingTextRenderParams renderParams) {
        return new RollingTextGLRenderer(
                renderParams.text,
                renderParams.targetViewWidth,
                renderParams.targetViewHeight,
                renderParams.isHorizontal,
                renderParams.isPositiveDirection,
                renderParams.speed);
    }

    /**
     * Callers that do not choose a kind get the OpenGL renderer.
     */
    public RollingTextGLRenderer createDefaultRenderer(RollingTextRenderParams renderParams) {
        return createGlRenderer(renderParams);
    }

    public RollingTextDrawRenderer createDrawRenderer(RollingTextRenderParams renderParams) {
        return new RollingTextDrawRenderer(
                renderParams.text,
                renderParams.targetViewWidth,
                renderParams.targetViewHeight,
                renderParams.isHorizontal,
                renderParams.isPositiveDirection,
                renderParams.speed);
    }

    public RollingTextBitmapRenderer createBitmapRenderer(RollingTextRenderParams renderParams) {
        return new RollingTextBitmapRenderer(
                renderParams.text,
                renderParams.targetViewWidth,
                renderParams.targetViewHeight,
                renderParams.isHorizontal,
                renderParams.isPositiveDirection,
                renderParams.speed
        );
    }
}
