/*
 * Holds the settings for showing a popup, with each setter storing its value and returning the
 * same instance so calls chain after create(). Size and position are given as scale pairs.
 */
package com.evbetia.player.ui

import com.evbetia.player.ui.graphics.PointF
import com.evbetia.player.ui.transition.TransitionConf

class PopuDisplayConf {
	@JvmField
	var duration: Int? = null

	@JvmField
	var transitionConf: TransitionConf? = null

	/**
	 * The x value is the width scale and the y value is the height scale.
	 */
	@JvmField
	var sizeScale: PointF = PointF(0.5f, 0.5f)

	/**
	 * These are the left and top scales. With the default size, 0.25 + 0.5 leaves 0.25 on the far
	 * side.
	 */
	@JvmField
	var positionScale: PointF = PointF(0.25f, 0.25f)

	@JvmField
	var backgroundColor: Int = 0

	fun setDuration(duration: Int?): PopuDisplayConf {
		this.duration = duration
		return this
	}

	fun setTransitionConf(transitionConf: TransitionConf?): PopuDisplayConf {
		this.transitionConf = transitionConf
		return this
	}

	/**
	 * Assigns a new PointF rather than changing the old one, so a point held elsewhere stays as it
	 * was.
	 */
	fun setSizeScale(widthScale: Float, heightScale: Float): PopuDisplayConf {
		sizeScale = PointF(widthScale, heightScale)
		return this
	}

	fun setPositionScale(leftScale: Float, topScale: Float): PopuDisplayConf {
		positionScale = PointF(leftScale, topScale)
		return this
	}

	fun setBackgroundColor(color: Int): PopuDisplayConf {
		backgroundColor = color
		return this
	}

	companion object {
		@JvmStatic
		fun create(): PopuDisplayConf {
			return PopuDisplayConf()
		}
	}
}
