/*
 * Maps the rolling text renderer setting to a render type. A blank or AUTO value, or an unknown
 * name, resolves through the acceleration flag in the shared store. LEGACY yields null.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.RollingTextRenderParams.RenderType

/**
 * Turns the rolling text renderer setting into the render type to use.
 */
class RollingTextRenderTypeSelector {
    companion object {
        /**
         * @param mode setting value: AUTO (or blank), LEGACY or a render type name
         * @return the render type, or null for the legacy presenter
         */
        @JvmStatic
        fun getRenderType(appContext: IAppContext, mode: String?): RenderType? {
            // Null, empty and whitespace-only values count as AUTO, so an unset setting gets the
            // automatic choice.
            if (mode.isNullOrBlank() || mode == RollingTextRendererMode.AUTO.name) {
                return getAutoRenderType(appContext)
            }
            if (mode == RollingTextRendererMode.LEGACY.name) {
                // Null tells the caller to use the legacy presenter rather than a renderer.
                return null
            }
            // The name must match a RenderType constant exactly, case included. For example,
            // "bitmap_surface" or a misspelled name falls back to the automatic choice instead of
            // failing.
            return RenderType.values().firstOrNull { it.name == mode } ?: getAutoRenderType(appContext)
        }

        /**
         * Accelerated rolling text draws with OpenGL; otherwise bitmap slices are drawn on a surface.
         */
        @JvmStatic
        fun getAutoRenderType(appContext: IAppContext): RenderType =
            if (appContext.sharedStore.isRollingTextAccelerated) RenderType.GL_SURFACE else RenderType.BITMAP_SURFACE
    }
}
