/*
 * Bundles, in immutable fields, what a rolling text presenter needs to choose a renderer and view
 * and to size, place and move the text. The render type selects which renderer is paired with
 * which view.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.widget.FrameLayout;

import com.evbetia.player.ui.graphics.PointF;

/**
 * What a rolling text presenter needs to build its renderer and render view.
 */
public class RollingTextRenderParams {

	/**
	 * The renderer and the view it draws on.
	 */
	public enum RenderType {
		/** OpenGL renderer on a GLSurfaceView */
		GL_SURFACE,
		/** canvas draw renderer on a SurfaceView */
		DRAW_SURFACE,
		/** bitmap slice renderer on a SurfaceView */
		BITMAP_SURFACE,
		/** bitmap slice renderer on a TextureView */
		BITMAP_TEXTURE,
		/** canvas draw renderer on a TextureView */
		DRAW_TEXTURE
	}

	public final RenderType renderType;
	public final CharSequence text;
	/**
	 * Intended size of the view the text rolls in.
	 */
	public final float targetViewWidth;
	public final float targetViewHeight;
	public final PointF scale;
	/**
	 * Placement of the render view within its FrameLayout parent.
	 */
	public final FrameLayout.LayoutParams layoutParams;
	/**
	 * The axis of travel is horizontal when true and vertical otherwise; isPositiveDirection picks
	 * which way along that axis.
	 */
	public final boolean isHorizontal;
	public final boolean isPositiveDirection;
	public final float speed;

	public RollingTextRenderParams(RenderType renderType, CharSequence text, float targetViewWidth, float targetViewHeight,
								   PointF scale, FrameLayout.LayoutParams layoutParams, boolean isHorizontal,
								   boolean isPositiveDirection, float speed) {
		this.renderType = renderType;
		this.text = text;
		this.targetViewWidth = targetViewWidth;
		this.targetViewHeight = targetViewHeight;
		this.scale = scale;
		this.layoutParams = layoutParams;
		this.isHorizontal = isHorizontal;
		this.isPositiveDirection = isPositiveDirection;
		this.speed = speed;
	}
}
