/*
 * Base view contract shared by the text and web page views: placement, alignment, visibility,
 * size, margins, opacity, rotation, scale, click and size listeners, and queues for work run on
 * the UI thread. Alignment packs a placement into an int bitmask built from the constants below.
 * The scaled setMargins overload converts each edge before delegating to the plain setMargins.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.ui.graphics.PointF;

public interface IView {
	enum Alignment {
		/**
		 * Each constant ORs one bit from the low byte (TOP, BOTTOM, HCENTER) with one from the
		 * high byte (LEFT, RIGHT, VCENTER), e.g. TOP_RIGHT is 0x01|0x0200 = 0x0201 and CENTER_LEFT
		 * is 0x04|0x0100 = 0x0104.
		 */
		TOP_LEFT(IView.TOP_MASK|IView.LEFT_MASK),
		BOTTOM_LEFT(IView.BOTTOM_MASK|IView.LEFT_MASK),
		CENTER_LEFT(IView.HCENTER_MASK| IView.LEFT_MASK),
		TOP_RIGHT(IView.TOP_MASK|IView.RIGHT_MASK),
		BOTTOM_RIGHT(IView.BOTTOM_MASK|IView.RIGHT_MASK),
		CENTER_RIGHT(IView.HCENTER_MASK|IView.RIGHT_MASK),
		TOP_CENTER(IView.TOP_MASK|IView.VCENTER_MASK),
		BOTTOM_CENTER(IView.BOTTOM_MASK|IView.VCENTER_MASK),
		CENTER(IView.CENTER_MASK),
		/**
		 * NONE has no bits set, so masking it with HMASK or VMASK yields 0.
		 */
		NONE(0);

		/**
		 * Package-private; code outside the package reads it through maskValue().
		 */
		int value;
		Alignment(int value) {
			this.value = value;
		}
		public int maskValue() {
			return this.value;
		}
	};
	// the bitmask
	int TOP_MASK = 0x01;
	int LEFT_MASK = 0x0100;
	int BOTTOM_MASK = 0x02;
	int RIGHT_MASK = 0x0200;
	/**
	 * HMASK keeps the low byte and VMASK the high byte, splitting a mask into its two halves; for
	 * TOP_RIGHT 0x0201, & HMASK gives 0x01 and & VMASK gives 0x0200.
	 */
	int HMASK = 0xFF;
	int VMASK = 0xFF00;

	/**
	 * CENTER_MASK is HCENTER_MASK | VCENTER_MASK, one bit in each byte, which makes CENTER 0x0404.
	 */
	int  CENTER_MASK = 0x0404;
	int  VCENTER_MASK = 0x0400;
	int  HCENTER_MASK = 0x04;
	int  WRAP_CONTENT = -2;
	int  MATCH_PARENT = -1;

	/**
	 * Plain holder for a touch position, handed to OnClickListener.onClick.
	 */
	public class TouchEvent {
		IView view;
		/**
		 * Coordinates are kept exactly as passed to the constructor; the view is stored but has no
		 * getter here.
		 */
		float x, y;

		public TouchEvent(IView view, float x, float y) {
			this.view = view;
			this.x = x;
			this.y = y;
		}
		public float getX() {return x;}
		public float getY() {return y;}
	}

	interface OnClickListener {
		boolean onClick(TouchEvent event);
	}

	interface SizeChangeListener {
		void onSizeChange(IView view, float w, float h);
	}

	/**
	 * Set position relative to parent's absolute top/left coordinates.
	 * X and y are specified in pixels.
	 *
	 * @param x left side in pixels
	 * @param y top in pixels
	 */
	void setPosition(float x, float y);


	/**
	 * Set position alignment relative to parent using corner and center enum
	 * values
	 * @param alignment Alignment enum
	 */
	void setPositionAlign(Alignment alignment);

	/**
	 * Returns true if the view is displayed
	 *
	 * @return boolean
	 */
	boolean isDisplayed();

	/**
	 * Set displayed state
	 *
	 * @param isDisplayed boolean
	 */
	void setDisplayed(boolean isDisplayed);


	/**
	 * Retruns view dimensions
	 *
	 * @return PointF(width, height)
	 */
	PointF getSize();

	/**
	 * Set the view dimensions in pixels
	 *
	 * @param width  view width in pixels
	 * @param height view height in pixels
	 */
	void setDimensions(float width, float height);

	/**
	 * Set view inner margins
	 *
	 * @param left   left margin in pixels
	 * @param top    top margin in pixels
	 * @param right  right margin in pixels
	 * @param bottom bottom margin in pixels
	 */
	void setMargins(float left, float top, float right, float bottom);

	/**
	 * Horizontal margins (left, right) use sx and vertical ones (top, bottom) use sy; with a null
	 * scale, or one whose hasScale() is false, the raw values go to setMargins unchanged.
	 */
	default void setMargins(float left, float top, float right, float bottom, ScaleTransform scale) {
		if (scale != null && scale.hasScale()) {
			setMargins(scale.sx(left), scale.sy(top), scale.sx(right), scale.sy(bottom));
		} else {
			setMargins(left, top, right, bottom);
		}
	}

	/**
	 * Marks the view as an overlay
	 */
	void setIsOverlay();

	/**
	 * Mark the view as visible ar invisible. Invisibility does not mean remove
	 * or hide, only that the view contents would not show on screen until
	 * turned back to visible.
	 *
	 * @param isVisible boolean
	 */
	void setVisible(boolean isVisible);

	/**
	 * Checks whether view is visible
	 *
	 * @return true if visible
	 */
	boolean isVisible();

	/**
	 * Set view alpha (opacity)
	 *
	 * @param alpha opacity alpha with range 0.0 (invisible) to 1.0 (opaque)
	 */
	void setAlpha(float alpha);

	/**
	 * Set rotation factor
	 * @param angle rotation angle in degrees
	 */
	void setRotation(float angle);

	void addOnClickListener(OnClickListener listener);

	void removeOnClickListener(OnClickListener listener);

	void addSizeChangeListener(SizeChangeListener listener);

	void removeSizeChangeListener(SizeChangeListener listener);

	/**
	 * Set scale factors
	 * @param x x-scale pos
	 * @param y y-scale pos
	 */
	void setScale(float x, float y);

	/**
	 * Sets the margins of the view to be not applied on crop mask coordinates
	 */
	void setUnresctrictedMargins();

	/**
	 * Add post runnable that gets to be executed on the UI thread
	 *
	 * @param task runnable to execute
	 * @return true if successfully added in the processing queue
	 */
	boolean post(java.lang.Runnable task);

	/**
	 * Add pre (prepare to render) runnable
	 *
	 * @param task runnable to execute
	 * @return true if successfully added in the processing queue
	 */
	boolean prepare(java.lang.Runnable task);

	/**
	 * Add post delayed runnable that gets to be executed on the UI thread
	 *
	 * @param task runnable to execute
	 * @param delay time until being processed
	 * @return true if successfully added in the processing queue
	 */
	boolean postDelayed(java.lang.Runnable task, long delay);

	/**
	 * Removes pending runnables from the exec queue
	 *
	 * @param task runnable to remove
	 */
	boolean removeCallbacks(java.lang.Runnable task);

	/**
	 * Initiates internal disposal of the view state components
	 */
	void dispose();

	/**
	 * Called to notify the view that it should bring itself to the front in its scope
	 *
	 */
	void bringToFront();

	/**
	 * Retruns parent view/container if any
	 *
	 * @return IContainerView or null if none
	 */
	IContainerView getParent();

	/**
	 * Removes itself from the parent container
	 */
	void removeFromParent();

}
