/*
 * Makes a translate animation freezable by moving its start time forward while it is paused.
 */
package com.evbetia.player.platform.impl.ui.view.animation;

import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

/**
 * A translate animation that can be paused: while paused, its start time moves on with the clock,
 * so it resumes at the point where it was paused.
 */
public class TranslateAnimationPausable extends TranslateAnimation implements IPausable {

    private long pauseTime = 0;
    private boolean paused = false;

    public TranslateAnimationPausable(int fromXType, float fromXValue, int toXType, float toXValue,
                                      int fromYType, float fromYValue, int toYType, float toYValue) {
        super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // On the first frame after a pause, the elapsed time is recorded; each later paused frame
        // resets the start so that elapsed time stays fixed. For example, with start 1000 and the
        // pause first seen at 1400, the recorded time is 400; at 1600 the start becomes 1200,
        // still 400 in.
        if (paused && pauseTime == 0) {
            pauseTime = currentTime - getStartTime();
        }
        if (paused) {
            setStartTime(currentTime - pauseTime);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    @Override
    public void pause() {
        if (!paused) {
            // Zero marks that the elapsed time must be measured again on the next frame.
            pauseTime = 0;
            paused = true;
        }
    }

    @Override
    public void resume() {
        paused = false;
    }
}
