/*
 * Children are managed both by position and by instance, next to clipping, padding and a switch
 * that holds layout back while several children change.
 */
package com.evbetia.player.ui.view;

/**
 * A view that holds child views in order.
 */
public interface IContainerView extends IRegionView {
	void addView(IView child);

	void addView(IView child, int index);

	int getChildCount();

	IView getChildAt(int index);

	void removeAllViews();

	void removeView(IView child);

	void removeViewAt(int index);

	void setClipChildren(boolean flag);

	void setPadding(float left, float top, float right, float bottom);

	/**
	 * Suspends (or resumes) layout passes while children are changed
	 */
	void suspendLayout(boolean suspend);
}
