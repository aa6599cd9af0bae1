/*
 * Android transition definition whose default animations are alpha fades with an
 * AccelerateInterpolator of factor 1.5, wrapped in AnimationAndroid and lasting 1000 ms unless a
 * duration is given. The instance methods store the new fade in animationIn or animationOut, and
 * the static ones return a fresh wrapper on each call. The out fade goes from 1 to 0 and the in
 * fade from 0 to 1.
 */
package com.evbetia.player.platform.impl.ui;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.evbetia.player.platform.impl.ui.animation.AnimationAndroid;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionDefinitionBase;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.transition.animation.IAnimation;

public class TransitionDefinitionAndroid extends TransitionDefinitionBase {

    public TransitionDefinitionAndroid(TransitionType transitionType, TransitionConf transitionConf) {
        super(transitionType, transitionConf);
    }

    @Override
    public void createDefaultInAnimation() {
        createDefaultInAnimation(1000);
    }

    @Override
    public void createDefaultInAnimation(long duration) {
        animationIn = createDefaultAnimation_In(duration);
    }

    @Override
    public void createDefaultOutAnimation() {
        createDefaultOutAnimation(1000);
    }

    @Override
    public void createDefaultOutAnimation(long duration) {
        animationOut = createDefaultAnimation_Out(duration);
    }

    public static IAnimation createDefaultAnimation_Out() {
        return createDefaultAnimation_Out(1000);
    }

    public static IAnimation createDefaultAnimation_In() {
        return createDefaultAnimation_In(1000);
    }

    public static IAnimation createDefaultAnimation_Out(long duration) {
        Animation defaultAnim = new AlphaAnimation(1, 0);
        defaultAnim.setDuration(duration);
        // Fill before applies the starting alpha before the animation begins. Fill after keeps the
        // view at alpha 0 once it ends, so a faded-out view stays invisible until its alpha is set
        // again.
        defaultAnim.setFillBefore(true);
        defaultAnim.setFillAfter(true);

        AccelerateInterpolator interpolator;
        interpolator = new AccelerateInterpolator(1.5f);
        defaultAnim.setInterpolator(interpolator);
        return new AnimationAndroid(defaultAnim);
    }

    public static IAnimation createDefaultAnimation_In(long duration) {
        Animation defaultAnim = new AlphaAnimation(0, 1);
        new AnimationAndroid(defaultAnim);
        defaultAnim.setDuration(duration);
        // Fill after keeps the view fully opaque once the fade-in ends.
        defaultAnim.setFillAfter(true);

        AccelerateInterpolator interpolator = new AccelerateInterpolator(1.5f);
        defaultAnim.setInterpolator(interpolator);
        return new AnimationAndroid(defaultAnim);
    }

}
