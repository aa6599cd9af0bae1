/*
 * Lists the values the rolling text renderer setting can take. The selector compares a setting
 * string with these names exactly.
 */
package com.evbetia.player.platform.impl.ui.view.rollingtext

/**
 * Values of the rolling text renderer setting: AUTO, LEGACY (the animation based presenter) or the
 * name of a render type.
 */
enum class RollingTextRendererMode {
    AUTO,
    LEGACY,
    GL_SURFACE,
    DRAW_SURFACE,
    BITMAP_SURFACE,
    BITMAP_TEXTURE,
    DRAW_TEXTURE
}
