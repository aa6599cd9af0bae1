/*
 * Adapts an Android view Animation to the IAnimation interface. start and cancel pass straight
 * through to the wrapped animation, and getNativeAnimation returns it for platform code that needs
 * the real object. Listener calls are bridged so that callers only ever see the wrapper.
 */
package com.evbetia.player.platform.impl.ui.animation

import com.evbetia.player.ui.transition.animation.IAnimation
import com.evbetia.player.ui.transition.animation.IAnimationListener

class AnimationAndroid(@JvmField val androidAnimation: android.view.animation.Animation) : IAnimation {

    override fun start() {
        androidAnimation.start()
    }

    override fun cancel() {
        androidAnimation.cancel()
    }

    override fun setAnimationListener(animationListener: IAnimationListener?) {
        // Each call installs a new adapter that replaces any earlier listener. The callbacks pass
        // this wrapper rather than the Android animation, so the listener receives the IAnimation
        // it was registered on. With a null listener the adapter is still installed but forwards
        // nothing.
        androidAnimation.setAnimationListener(object : android.view.animation.Animation.AnimationListener {
            override fun onAnimationStart(animation: android.view.animation.Animation?) {
                animationListener?.onAnimationStart(this@AnimationAndroid)
            }

            override fun onAnimationEnd(animation: android.view.animation.Animation?) {
                animationListener?.onAnimationEnd(this@AnimationAndroid)
            }

            override fun onAnimationRepeat(animation: android.view.animation.Animation?) {
                animationListener?.onAnimationRepeat(this@AnimationAndroid)
            }
        })
    }

    override fun getNativeAnimation(): Any = androidAnimation
}
