/*
 * An image view that loads a file by path at a requested size and reports the outcome, success or
 * an error text, to the one listener set on it. The other settings shape how the image is shown:
 * scaling, aspect ratio, adjustment and a tint color.
 */
package com.evbetia.player.ui.view;

/**
 * A view that shows an image file.
 */
public interface IFileImageView extends IView {
	interface IImageLoadListener {
		void onSuccess(IFileImageView view);

		void onFailure(IFileImageView view, String error);
	}

	/**
	 * Loads the image file, decoded for the given size
	 */
	void loadImage(String path, int actualWidth, int actualHeight, boolean keepAspectRatio);

	void setImageLoadListener(IImageLoadListener loadListener);

	IImageLoadListener getImageLoadListener();

	void setKeepAspectRatio(boolean keepAspectRatio);

	void setScaleType(ScaleAlignment scaleType);

	void setScaleType(ScaleAlignment scaleTypeX, ScaleAlignment scaleTypeY);

	void setAdjustmentType(AdjustmentType adjustmentType);

	void destroy();

	double getOriginalWidth();

	double getOriginalHeight();

	void setImageTint(int tintColor);

	void clearImageTint();

	int getImageTint();
}
