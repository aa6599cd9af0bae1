/*
 * Adapts an Android ImageView to IFileImageView. Images are loaded from a path through Glide at a
 * requested pixel size, and success or failure is reported to an optional listener. A tint color
 * is kept as state and applied again after each successful load. Several methods set the view's
 * scale type, and the last call wins, while the two-axis setScaleType only stores its values in
 * fields. destroy clears any Glide request bound to the view.
 */
package com.evbetia.player.platform.impl.ui.view.fileimage

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge
import com.evbetia.player.ui.view.AdjustmentType
import com.evbetia.player.ui.view.IFileImageView
import com.evbetia.player.ui.view.ScaleAlignment

class GlideFileImageViewBridge(private val imageView: ImageView) : ViewBridge(imageView), IFileImageView {

    /**
     * Requested size from the last loadImage call; getOriginalHeight and getOriginalWidth return
     * these, not the decoded image's size.
     */
    var actualHeight: Int = 0
    var actualWidth: Int = 0
    var loadListener: IFileImageView.IImageLoadListener? = null
    /**
     * Null means no tint; getImageTint reports null as 0.
     */
    private var imageTintColor: Int? = null
    var scaleTypeX: ScaleAlignment? = null
    var scaleTypeY: ScaleAlignment? = null

    override fun loadImage(path: String?, actualWidth: Int, actualHeight: Int, keepAspectRatio: Boolean) {
        this.actualHeight = actualHeight
        this.actualWidth = actualWidth

        AppContext.logger().debug(this, "loadImage. actualHeight: $actualHeight, actualWidth: $actualWidth")

        // Glide ties the request to the view's lifecycle and decodes at actualWidth by
        // actualHeight in ARGB_8888 before setting the result into imageView.
        Glide.with(this.view)
            .load(path)
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    applyImageTint()
                    loadListener?.onSuccess(this@GlideFileImageViewBridge)
                    // Returning false lets Glide go on to set the drawable into imageView itself.
                    return false
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                    logError("Can not load image. Path: \"$path\"", e)
                    loadListener?.onFailure(this@GlideFileImageViewBridge, e?.message)
                    // Returning false lets Glide continue its normal failure handling on the
                    // target.
                    return false
                }
            })
            .apply(RequestOptions().override(actualWidth, actualHeight).format(DecodeFormat.PREFER_ARGB_8888))
            // A new signature on every call keeps Glide from serving a cached image for the same path
            .signature(ObjectKey(System.currentTimeMillis().toString()))
            .into(imageView)
    }

    override fun setImageLoadListener(loadListener: IFileImageView.IImageLoadListener) {
        this.loadListener = loadListener
    }

    override fun getImageLoadListener(): IFileImageView.IImageLoadListener? = loadListener

    override fun setImageTint(color: Int) {
        // Applies only when the color differs, e.g. two calls with the same color set the filter
        // once.
        if (this.imageTintColor == null || this.imageTintColor != color) {
            this.imageTintColor = color
            applyImageTint()
        }
    }

    override fun clearImageTint() {
        this.imageTintColor = null
        imageView.clearColorFilter()
    }

    override fun getImageTint(): Int = this.imageTintColor ?: 0

    fun applyImageTint() {
        this.imageTintColor?.let {
            // SRC_IN keeps the image's alpha but replaces its colors, so opaque pixels become
            // solid tint.
            imageView.setColorFilter(it, PorterDuff.Mode.SRC_IN)
        }
    }

    override fun setKeepAspectRatio(keepAspectRatio: Boolean) {
        // FIT_CENTER scales uniformly to fit; FIT_XY stretches each axis independently.
        imageView.scaleType = if (keepAspectRatio) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.FIT_XY
    }

    override fun setScaleType(scaleType: ScaleAlignment?) {
        imageView.scaleType = getNativeScale(scaleType)
    }

    /**
     * Only stores the two alignments; unlike the single-argument overload it leaves the view
     * unchanged.
     */
    override fun setScaleType(scaleTypeX: ScaleAlignment?, scaleTypeY: ScaleAlignment?) {
        this.scaleTypeX = scaleTypeX
        this.scaleTypeY = scaleTypeY
    }

    override fun setAdjustmentType(adjustmentType: AdjustmentType) {
        imageView.scaleType = BitmapUtils.toScaleType(adjustmentType)
        // Makes the view clip the drawable to its padding area.
        imageView.cropToPadding = true
    }

    /**
     * Any other alignment, including null, falls back to FIT_CENTER.
     */
    fun getNativeScale(scaleType: ScaleAlignment?): ImageView.ScaleType? = when (scaleType) {
        ScaleAlignment.FIT_XY -> ImageView.ScaleType.FIT_XY
        ScaleAlignment.FIT_START -> ImageView.ScaleType.FIT_START
        ScaleAlignment.FIT_END -> ImageView.ScaleType.FIT_END
        else -> ImageView.ScaleType.FIT_CENTER
    }

    override fun destroy() {
        // Cancels any pending load and frees the resources Glide holds for this view.
        Glide.with(imageView.context).clear(imageView)
    }

    override fun getOriginalHeight(): Double = actualHeight.toDouble()

    override fun getOriginalWidth(): Double = actualWidth.toDouble()
}
