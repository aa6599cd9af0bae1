/*
 * Arranges the children of a social post widget on Android: the first child is the media, and the
 * last WebImageWidget and last TextWidget among the rest become the userpic and the user label. On
 * the first update, the label's TextView is taken out of its bridge and wrapped in a FrameLayout.
 * Both are sized by measuring the first line and the full text, and the frame is added to the
 * presenter view. Later, updateLayout reapplies image scaling and places the label frame relative
 * to the userpic. That step relies on labelFrame having been created here whenever userLabel is
 * set.
 */
package com.evbetia.player.platform.impl.ui.widget

import android.graphics.Rect
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.compose.runtime.internal.StabilityInferred

import com.evbetia.player.model.ModelUpdateInfo
import com.evbetia.player.model.widget.TextWidgetModel
import com.evbetia.player.model.widget.base.ISocialLayout
import com.evbetia.player.model.widget.base.SocialWidgetModelBase
import com.evbetia.player.model.widget.base.WebImage
import com.evbetia.player.platform.PlatformImpl
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge
import com.evbetia.player.ui.view.IContainerView
import com.evbetia.player.ui.view.ScaleAlignment
import com.evbetia.player.ui.widget.IWidget
import com.evbetia.player.ui.widget.TextWidget
import com.evbetia.player.ui.widget.WebImageWidget
import com.evbetia.player.ui.widget.base.ContainerWidget
import com.evbetia.player.ui.widget.base.WidgetBase

@StabilityInferred(parameters = 0)
abstract class SocialWidgetBase<T : SocialWidgetModelBase<T>> : ContainerWidget<T>() {

    var mediaWidget: WidgetBase<*>? = null
    var userpic: WebImageWidget? = null
    var userLabel: TextWidget? = null
    // Platform specific
    var labelFrame: FrameLayout? = null
    var labelView: TextView? = null

    override fun updateItemView(udpateInfo: ModelUpdateInfo<out T>?) {
        super.updateItemView(udpateInfo)

        // Widgets configuration
        if (mediaWidget == null && children.size >= 1) {
            mediaWidget = children[0] as WidgetBase<*>?
            for(i in 1 until children.size){
                val widget: IWidget<*> = children[i] as IWidget<*>
                if (widget is WebImageWidget) {
                    userpic = widget
                }
                if (widget is TextWidget) {
                    userLabel = widget
                }
            }

            setupScale()

            if (userLabel != null) {
                // The native TextView is detached from both the bridge's text view and its outer
                // view, because an Android View can have only one parent and must be free before
                // labelFrame.addView accepts it.
                labelView = PlatformImpl.convertView(userLabel!!.textView) as TextView
                userLabel!!.textView.removeFromParent()
                userLabel!!.view.removeFromParent()
                labelFrame = FrameLayout(labelView!!.context)
                labelFrame!!.setId(102)
                var labelFrameParams =
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Only the left offset comes from the label model here; the top position is set
                // later in updateLayout.
                labelFrameParams.setMargins(
                    (userLabel!!.getModel() as TextWidgetModel).intLeft(),
                    0,
                    0,
                    0
                )
                labelFrame!!.setLayoutParams(labelFrameParams)
                labelFrame!!.setPadding(0, 0, 0, 0)

                // The label's initial width is the whole social widget's width, not the label
                // model's width.
                val textWidth: Int = (getModel() as SocialWidgetModelBase<*>).intWidth()
                var labelParams =  FrameLayout.LayoutParams(textWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                labelParams.setMargins(0, 0, 0, 0)
                labelView!!.setIncludeFontPadding(false)
                labelView!!.setLayoutParams(labelParams)
                labelView!!.setLineSpacing(0f, 1f)
                labelView!!.setPadding(0, 0, 0, 0)
                labelView!!.setGravity(Gravity.TOP)
                labelFrame!!.addView(labelView)

                // Label view single line config:
                val labelStr = labelView!!.text.toString()
                // Trimming drops every character up to the space code at both ends, including
                // newlines, so a break found afterwards lies inside the text.
                var trimmedStr = labelStr.trim { it <= ' ' }
                // Full multi-line text, restored after the single line has been measured
                var singleStr: String? = null
                val firstLineBreakIdx = trimmedStr.indexOf('\n')
                if (firstLineBreakIdx > 0) {
                    singleStr = trimmedStr
                    trimmedStr = trimmedStr.substring(0, firstLineBreakIdx)
                }
                val textPaint: TextPaint = labelView!!.paint
                val bounds = Rect()
                // getTextBounds gives the ink height of the first line only, without the font's
                // extra ascent and descent.
                textPaint.getTextBounds(trimmedStr, 0, trimmedStr.length, bounds)
                val actualLineHeight = bounds.height()
                labelView!!.isSingleLine = true
                labelView!!.text = trimmedStr

                // Correct label frame margin, after measure
                labelFrame!!.measure(
                    View.MeasureSpec.makeMeasureSpec(
                        (userLabel!!.getModel() as TextWidgetModel).intWidth(),
                        View.MeasureSpec.AT_MOST
                    ),
                    View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED
                    )
                )
                // The measured frame height includes the font's full line metrics. So
                // frameMarginTop is usually negative and pulls the text up: for example, ink
                // height 30 and frame height 40 give a top margin of -10.
                val singleLineFrameHeight: Int = labelFrame!!.getMeasuredHeight()
                val frameMarginTop =
                    actualLineHeight - singleLineFrameHeight

                // With no line break, singleStr is null and the single-line height is reused.
                // Otherwise the full text is restored and measured again at the label model's
                // width.
                var multiLineFrameHeight = singleLineFrameHeight
                if (singleStr != null) {
                    labelView!!.isSingleLine = false
                    labelView!!.text = singleStr

                    labelFrame!!.measure(
                        View.MeasureSpec.makeMeasureSpec(
                            (userLabel!!.model as TextWidgetModel).intWidth(),
                            View.MeasureSpec.AT_MOST
                        ),
                        View.MeasureSpec.makeMeasureSpec(
                            0,
                            View.MeasureSpec.UNSPECIFIED
                        )
                    )
                    multiLineFrameHeight = labelFrame!!.getMeasuredHeight()
                }

                labelFrameParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                // Adds 3 pixels above and 3 below the measured text: a measured height of 40 gives
                // a frame height of 46. updateLayout reads this height back.
                labelFrameParams.height = multiLineFrameHeight + 3 + 3

                // The fixed textWidth width from before is dropped here; the label now wraps its
                // content and keeps only the negative top margin.
                labelParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                labelParams.setMargins(0, frameMarginTop, 0, 0)
                labelView!!.setLayoutParams(labelParams)

                labelFrame!!.setLayoutParams(labelFrameParams)

                val view: IContainerView = presenterView
                view.addView(ContainerViewBridge(labelFrame))
            }
        }
    }

    /**
     * The media image keeps its aspect ratio and is pushed away from the userpic side. With the
     * userpic on the left it uses FIT_END, on any other side FIT_START, and with no userpic
     * FIT_CENTER. Media that is not a WebImageWidget is left unchanged.
     */
    fun setupScale() {
        if (mediaWidget is WebImageWidget) {
            val imageWidget = mediaWidget as WebImageWidget
            imageWidget.keepAspectRatio = true
            if ((getModel() as SocialWidgetModelBase<*>).layout.showUserPic) {
                if ((getModel() as SocialWidgetModelBase<*>).layout.isUserPicLeft) {
                    imageWidget.scaleType = ScaleAlignment.FIT_END
                } else {
                    imageWidget.scaleType = ScaleAlignment.FIT_START
                }
            } else {
                imageWidget.scaleType = ScaleAlignment.FIT_CENTER
            }
        }

    }

    override fun updateLayout(reset: Boolean): Boolean {
        val result = super.updateLayout(reset)

        val socialModel: ISocialLayout = (getModel() as SocialWidgetModelBase<*>).layout

        setupScale()
        if (userpic != null && userLabel != null) {
            val userpicView: View = (userpic!!.view as ViewBridge).view
            // The label frame is put at the userpic model's top, and the image is moved down below
            // it. For example, a top of 20 and a frame height of 46 give the image a top margin of
            // 66.
            if (socialModel.isUserPicTop) {
                // Update vertical (top) position of label
                val frameParams: FrameLayout.LayoutParams = labelFrame!!.layoutParams as FrameLayout.LayoutParams
                frameParams.topMargin = (userpic!!.model as WebImage).intTop()
                labelFrame!!.setLayoutParams(frameParams)

                // Reset the pre-existing value
                userpicView.translationY = 0F

                // Update vertical position of image
                var imgViewParams: FrameLayout.LayoutParams = userpicView.layoutParams as FrameLayout.LayoutParams
                // A fresh params object keeps only the width and height, so earlier margins and
                // gravity on the userpic are discarded.
                imgViewParams = FrameLayout.LayoutParams(imgViewParams.width, imgViewParams.height)
                imgViewParams.topMargin = frameParams.topMargin + frameParams.height

                userpicView.setLayoutParams(imgViewParams)
            } else {
                // Place the label right above the userpic
                val userpicY = userpicView.translationY
                // The label is moved to sit right above the userpic. A userpic translationY of 200
                // and a frame height of 46 put the frame at 154.
                val frameMarginTop = (userpicY - labelFrame!!.layoutParams.height).toFloat()
                labelFrame!!.setTranslationY(frameMarginTop)
            }

        }
        return result
    }

    /**
     * Overridden to do nothing, so whatever margin setup the superclass performs is skipped for
     * this widget.
     */
    override fun initMargins(view: IContainerView?) {
        // Intentionally empty
    }

    /**
     * Only delegates to the superclass.
     */
    override fun start() {
        super.start()
    }

    /**
     * Only delegates to the superclass.
     */
    override fun stop() {
        super.stop()
    }

}
