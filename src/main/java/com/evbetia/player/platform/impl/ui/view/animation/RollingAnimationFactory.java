/*
 * Builds translate animations that roll content across its parent in a given direction.
 * getInstance returns one shared instance, and getAnimationFactory returns the same
 * TranslateAnimationFactory whatever name it is given. That factory turns a direction into start
 * and end offsets. One end is RELATIVE_TO_PARENT 1, one full parent size. The other is the
 * negative content size in absolute pixels, so the content enters at one edge and leaves
 * completely past the opposite one.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

import android.view.animation.Animation;

import com.evbetia.player.model.widget.base.DirectionType;

public class RollingAnimationFactory {

    public interface IAnimationFactory {
        public Animation createAnimation(DirectionType rollingDirection, float width, float height);
    }

    static public IAnimationFactory translateAnimationFactory = new TranslateAnimationFactory();
    public static RollingAnimationFactory instance = new RollingAnimationFactory();

    public IAnimationFactory getAnimationFactory(String animationFactoryName) {
        return translateAnimationFactory;
    }

    public static RollingAnimationFactory getInstance() {
        return instance;
    }

    public static class TranslateAnimationFactory implements IAnimationFactory {

        @Override
        public Animation createAnimation(DirectionType rollingDirection, float widthPixels, float heightPixels) {
            // LEFT runs X from one parent width to -width, so content moves right to left until
            // fully hidden. RIGHT runs X from -width to the parent width. DOWN runs Y from -height
            // to the parent height. Every other direction, UP included, runs Y from the parent
            // height to -height.
            switch (rollingDirection) {
                case LEFT:
                    return new TranslateAnimationPausable(
                            Animation.RELATIVE_TO_PARENT, 1,
                            Animation.ABSOLUTE, -widthPixels,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0);
                case RIGHT:
                    return new TranslateAnimationPausable(
                            Animation.ABSOLUTE, -widthPixels,
                            Animation.RELATIVE_TO_PARENT, 1,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0);
                case DOWN:
                    return new TranslateAnimationPausable(
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, -heightPixels,
                            Animation.RELATIVE_TO_PARENT, 1);
                default:
                    return new TranslateAnimationPausable(
                            Animation.ABSOLUTE, 0,
                            Animation.ABSOLUTE, 0,
                            Animation.RELATIVE_TO_PARENT, 1,
                            Animation.ABSOLUTE, -heightPixels);
            }
        }
    }
}
