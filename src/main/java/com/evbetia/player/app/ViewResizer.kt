/*
 * Rotates a ViewGroup by the given angle around a pivot picked from its current width and height.
 * For quarter turns (90 or 270) it also swaps the layout width and height. Size is read before
 * anything changes, so the view must already be laid out. The result is logged at the end.
 */
package com.evbetia.player.app

import android.view.ViewGroup

import com.evbetia.player.app.conf.AppContext

import kotlin.math.max
import kotlin.math.min

class ViewResizer(){

    fun rotateAndResizeView(rotationView: ViewGroup, rotation: Float) {
        val height = rotationView.height
        val width = rotationView.width

        val smallerSize = min(width, height)
        val biggerSize = max(width, height)

        // Example for portrait 1080x1920: 90 puts the pivot at (540,540), while 270 puts it at
        // (960,960). After the width and height swap, either pivot maps the rotated 1920x1080 box
        // back onto the original area.
        if (height > width) { // device is in portrait orientation
            if (rotation == 90f) {
                rotationView.pivotY = smallerSize / 2f
                rotationView.pivotX = smallerSize / 2f
            } else if (rotation == 270f) {
                rotationView.pivotY = biggerSize / 2f
                rotationView.pivotX = biggerSize / 2f
            }
        } else {
            if (rotation == 90f) {
                rotationView.pivotY = biggerSize / 2f
                rotationView.pivotX = biggerSize / 2f
            } else if (rotation == 270f) {
                rotationView.pivotY = smallerSize / 2f
                rotationView.pivotX = smallerSize / 2f
            }
        }

        rotationView.rotation = rotation
        val params = rotationView.layoutParams

        // Other angles, such as 180, only rotate the view and keep its layout params. The swapped
        // values come from the size measured before rotation.
        if (rotation == 90f || rotation == 270f) {
            params.height = width
            params.width = height
            rotationView.layoutParams = params
        }

        AppContext.logger().debug("ViewResizer", "rotateAndResizeView: height: $height, width: $width, rotation: $rotation, pivotX: ${rotationView.pivotX}, pivotY: ${rotationView.pivotY}")
    }

}
