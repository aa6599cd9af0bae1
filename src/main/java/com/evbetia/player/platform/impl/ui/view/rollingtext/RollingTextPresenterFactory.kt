/*
 * Builds the presenter for a rolling-text widget and picks the implementation from the renderer
 * setting in the app's shared store. When no render type is resolved it returns
 * RollingTextOldPresenter, otherwise RollingTextPresenter fed a RollingTextRenderParams bundle.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

import android.widget.FrameLayout

import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRenderParams
import com.evbetia.player.ui.graphics.PointF
import com.evbetia.player.ui.view.IRollingTextPresenter
import com.evbetia.player.ui.view.IView

fun createRollingTextPresenter(contextView: IView?, model: RollingTextWidgetModel<*>, scale: PointF?): IRollingTextPresenter {
    // Both presenters get these layout params, sized to the widget's integer width and height.
    val params = FrameLayout.LayoutParams(model.intWidth(), model.intHeight())
    val rollingTextRenderType =
            RollingTextRenderTypeSelector.getRenderType(model.appContext, model.appContext.sharedStore.rollingTextRenderer)
    return if (rollingTextRenderType == null) {
        RollingTextOldPresenter(contextView, model.formattedContent, model.intWidth(), model.intHeight(), scale, params, model.rollingTextFormat)
    } else {
        // Unlike the old presenter, which takes the whole format object and integer sizes, this
        // path passes the raw width and height and splits the format into orientation, direction
        // and speed.
        RollingTextPresenter(
            contextView,
            RollingTextRenderParams(
                rollingTextRenderType, model.formattedContent,
                model.width, model.height,
                scale, params, model.rollingTextFormat.isHorizontal(),
                model.rollingTextFormat.isPositiveDirection(),
                model.rollingTextFormat.speed
            )
        )
    }
}
