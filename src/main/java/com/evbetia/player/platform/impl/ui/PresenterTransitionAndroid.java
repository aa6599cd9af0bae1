/*
 * Runs one transition on Android between an outgoing and an incoming presenter. invoke asks the
 * outgoing presenter to suspend and the incoming one to prepare, and each reports back through
 * onSuspended or onPrepared. Those reports set the fromReady and toReady flags on the main thread,
 * and once both are set runTransitions starts the work, optionally waiting for an external signal
 * first. runActualTransitions then chooses one of three paths: animate the views themselves, fade
 * through a coloured background view, or switch at once. The end is reported to
 * transitionEndListener from an animation listener or from offTransiitonInvoker. clean() nulls the
 * shared fields, and late callbacks check those fields and return early.
 */
package com.evbetia.player.platform.impl.ui;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.platform.PlatformImpl;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.view.video.VideoTransitionMode;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.ITransitionDefinition;
import com.evbetia.player.ui.transition.ITransitionEndListener;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.PresenterTransitionBase;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.transition.animation.IAnimation;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

public class PresenterTransitionAndroid extends PresenterTransitionBase implements ITransitionable.OnPrepareListener, ITransitionable.OnSuspendListener, IPresenterTransition {
    /**
     * Evaluated once per instance, so RtDebug logging is switched on or off for the whole life of
     * this transition.
     */
    public final boolean isRtDebugActive = RtDebug.isActive(this);
    public final IAndroidAppContext appContext = AndroidAppContext.getInstance();
    /**
     * Marks the outgoing side as suspended and starts the transitions once the incoming side is
     * ready too. A second call is logged but not blocked, so if toReady is already set
     * runTransitions runs again.
     */
    public Runnable onSuspendReady = new Runnable() {
        @Override
        public void run() {
            if (isLogTrace())
                logTrace("onSuspendReady");
            if (isRtDebugActive)
                rtLogAction("from:suspend ready");

            if (fromReady) {
                logError("onSuspendReady called twice");
                rtLogAction("WARN: onSuspendReady called twice");
            }
            fromReady = true;

            if (fromReady && toReady)
                runTransitions();
        }
    };
    /**
     * Mirror of onSuspendReady for the incoming side: it sets toReady and starts the transitions
     * when fromReady is also set.
     */
    public Runnable onPrepareReady = new Runnable() {
        @Override
        public void run() {
            if (isLogTrace())
                logTrace("onPrepareReady");
            if (isRtDebugActive)
                rtLogAction("to:prepare ready");

            if (toReady) {
                logError("onPrepareReady called twice");
                rtLogAction("WARN: onPrepareReady called twice");
            }
            toReady = true;

            if (fromReady && toReady)
                runTransitions();
        }
    };
    /**
     * Fill for the background view in the fade-through path; when null that path is skipped and
     * the switch is instant.
     */
    public Drawable transitionBackground;
    public ViewGroup parentView;
    /**
     * Set from SystemClock.elapsedRealtime() when the actual transitions start; each end report
     * passes the milliseconds elapsed since then.
     */
    public long animationStart;
    /**
     * Exists only during the background fade: it is created in transitToBackground and removed by
     * fromBgAnimationListener or transitFromBackground.
     */
    public View backgroundView;
    /**
     * Fades the background (alpha 1 to 0) off the incoming presenter. The duration starts at 1000
     * ms, becomes the incoming presenter's own duration if that is not negative, and is halved
     * when the play clock is disabled; for example 800 ms reported becomes 400 ms.
     */
    public Runnable fromBgAnimationInvoker= new Runnable() {
        @Override
        public void run() {
            if (isRtDebugActive)
                rtLogAction("fromBgAnimationInvoker:run");

            Animation fromBgAnimation = (Animation) TransitionDefinitionAndroid.createDefaultAnimation_Out().getNativeAnimation();
            adjustDuration(null, toPresenter, fromBgAnimation);

            if (!appContext.getPlayClock().isEnabled())
                fromBgAnimation.setDuration(fromBgAnimation.getDuration() / 2);

            fromBgAnimation.setAnimationListener(fromBgAnimationListener);
            if (backgroundView != null) {
                backgroundView.startAnimation(fromBgAnimation);
            } else {
                logWarning("no background for fromBgAnimationInvoker");
                // Calling the end listener directly still removes state and reports the end when
                // there is no view to animate.
                fromBgAnimationListener.onAnimationEnd(fromBgAnimation);
            }
        }
    };
    /**
     * Fires once the background has faded in and covers the outgoing view, so the presenters can
     * be swapped while hidden.
     */
    public final Animation.AnimationListener toBgAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            transitFromBackground();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
    public final Animation.AnimationListener fromBgAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            // Removes the background view first so it is gone even when the transition was
            // cancelled and no end is reported.
            if (backgroundView != null && backgroundView.getParent() instanceof ViewGroup)
                ((ViewGroup) backgroundView.getParent()).removeView(backgroundView);
            backgroundView = null;
            if (transitionEndListener == null)    // cancelled?
                return;
            // The true flag marks an end reached through the background path, unlike the false
            // passed by the other end paths.
            transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, true);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
    /**
     * Ends the transition without animation: it hides and stops the outgoing view, shows the
     * incoming view fully opaque, and reports the end. transitionEndListener must still be set
     * when this runs.
     */
    public Runnable offTransiitonInvoker = new Runnable() {
        @Override
        public void run() {
            if (fromPresenter != null) {
                PlatformImpl.convertView(fromPresenter.getView()).setVisibility(View.INVISIBLE);
                fromPresenter.stop();
            }
            if (toPresenter != null) {
                View toView = PlatformImpl.convertView(toPresenter.getView());
                toView.setAlpha(1.f);
                toView.setVisibility(View.VISIBLE);
            }
            transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, false);
        }
    };
    /**
     * One shared listener is used for every runTransition animation, so it counts the in and out
     * ends together.
     */
    public AnimationFinishHandler aminationListener = new AnimationFinishHandler();

    @Override
    public ITransitionDefinition createDefaultDefinition(TransitionConf conf) {
        if (conf == null)
            conf = TransitionConf.DEFAULT;

        // Default definitions are always COVER with a fade-in; a non-positive conf.duration falls
        // back to the 1000 ms default.
        TransitionDefinitionAndroid def = new TransitionDefinitionAndroid(TransitionType.COVER, conf);
        if (conf.duration <= 0)
            def.createDefaultInAnimation();
        else
            def.createDefaultInAnimation(conf.duration);
        return def;
    }

    public void rtLogAction(String action) {
        if (isRtDebugActive)
            RtDebug.setAction(this, action);
    }

    public PresenterTransitionAndroid() {}

    public PresenterTransitionAndroid(int transitionBackgroundColor) {
        // Builds a solid filled rectangle in the given colour to use as the background fill.
        ShapeDrawable d = new ShapeDrawable(new RectShape());
        d.getPaint().setStyle(Paint.Style.FILL);
        d.getPaint().setColor(transitionBackgroundColor);
        transitionBackground = d;
    }

    @Override
    public void setBackground(Object drawable) {
        if (drawable instanceof Drawable || drawable == null) {
            if (drawable != null) {
                // Copies the drawable through its constant state and mutates the copy, so changes
                // to this copy do not reach other drawables sharing that state. Null clears the
                // background; any other type is logged and the previous background is kept.
                transitionBackground = ((Drawable) drawable).getConstantState().newDrawable();
                transitionBackground.mutate();
            }
            else
                transitionBackground = null;
        }
        else
            logError("can't set background " + drawable);
    }

    @Override
    public Object getBackground() {
        return transitionBackground;
    }

    @Override
    public void clean() {
        aminationListener.clear();
        if (transitionDef != null) {
            IAnimation animationIn = transitionDef.animationIn;
            IAnimation animationOut = transitionDef.animationOut;
        }
        transitionEndListener = null;
        parentView = null;
        transitionDef = null;
        fromPresenter = null;
        toPresenter = null;
        fromReady = false;
        toReady = false;
    }

    /**
     * Takes the larger of the two presenters' durations, counting a missing presenter as -1, and
     * uses defaultValue only when the result is negative. For example from=300 and to=null gives
     * 300; from=-1 and to=0 gives 0; both -1 gives defaultValue.
     */
    public static long getTransitionDuration(ITransitionable fromPresenter, ITransitionable toPresenter, long defaultValue) {
        long duration = Math.max(
                fromPresenter != null ? fromPresenter.getTransitionDuration() : -1,
                toPresenter != null ? toPresenter.getTransitionDuration() : -1);
        return (duration < 0) ? defaultValue : duration;
    }

    /**
     * The animation's current duration is the fallback, so it is kept unless a presenter reports a
     * non-negative duration.
     */
    public static void adjustDuration(ITransitionable fromPresenter, ITransitionable toPresenter, Animation amimation) {
        amimation.setDuration(getTransitionDuration(fromPresenter, toPresenter, amimation.getDuration()));
    }

    @Override
    public void invoke(IContainerView parentView, ITransitionEndListener transitionEndListener,
                          ITransitionDefinition transitionDef,
                          IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter) {
        if (isLogTrace())
            logTrace("invoke - suspending old and preparing new view");
        // The fields are set before the prepare calls because a presenter may report back at once,
        // and onSuspended and onPrepared compare against these fields. The casts require a
        // ContainerViewBridge and a TransitionDefinitionAndroid.
        reset();
        this.parentView = ((ContainerViewBridge) parentView).getViewGroup();
        this.transitionEndListener = transitionEndListener;

        this.transitionDef = (TransitionDefinitionAndroid) transitionDef;
        this.fromPresenter = fromPresenter;
        this.toPresenter = toPresenter;

        // A missing side is marked ready straight away, so a transition with only one presenter is
        // not left waiting.
        if (fromPresenter != null)
            fromPresenter.prepareTransitionFrom(this, transitionDef.getTransitionType());
        else
            onSuspendReady.run();

        if (toPresenter != null)
            toPresenter.prepareTransitionTo(this, transitionDef.getTransitionType(), transitionDef.getTransitionConf());
        else
            onPrepareReady.run();
    }

    @Override
    public void onSuspended(ITransitionable presenter) {
        // Reports from any presenter other than the current outgoing one are ignored.
        if (presenter == fromPresenter)
            runAction(fromPresenter, presenter, onSuspendReady);
    }

    @Override
    public void onPrepared(ITransitionable presenter) {
        if (presenter == toPresenter)
            runAction(toPresenter, presenter, onPrepareReady);
    }

    /**
     * Drops the action once parentView is null, as it is after clean(). Otherwise it runs inline
     * on the main thread or is posted to parentView, so the flags and views are always touched on
     * the UI thread.
     */
    public void runAction(ITransitionable expectedPresenter, ITransitionable realPresenter, Runnable action) {
        if (realPresenter == expectedPresenter && parentView != null) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread())
                action.run();
            else
                parentView.post(action);
        }
    }

    public void runTransitions() {
        // The internal flag is set before the external sync is notified, in case onExternalReady
        // comes back at once and checks it.
        internalTransitionReady = true;
        if (externalSync != null)
            externalSync.onTransitionReady(slaveModelId);
        if (
                !waitForExternalReady
                || (internalTransitionReady && externalTransitionReady)
        ) {
            // Both flags are cleared after the run so the next transition waits for both signals
            // again.
            runActualTransitions();
            externalTransitionReady = false;
            internalTransitionReady = false;
        }
    }

    public final void runActualTransitions() {
        if (parentView == null)    // cancelled?
            return;
        if (isLogTrace())
            logTrace("runTransitions");

        // The timestamp and the before* hooks come first, so every path below reports the time
        // from this point.
        animationStart = SystemClock.elapsedRealtime();

        if (fromPresenter != null)
            fromPresenter.beforeTransitionFrom(transitionDef.transitionType);
        if (toPresenter != null)
            toPresenter.beforeTransitionTo(transitionDef.transitionType);

        // On very large, very long or very tall parents the background fade is forced, because the
        // views' own animations are bypassed in that case.
        boolean forceBgTransit = ShelfPatcher.isPatchRequired(parentView);
        // animate
        if (effectsEnabled) {
            // Taken when the incoming view cannot animate in for this type, or when the background
            // path is forced.
            if (toPresenter != null && (!toPresenter.canTransitTo(transitionDef.transitionType) || forceBgTransit)) {
                if (fromPresenter == null || (fromPresenter.canTransitFrom(TransitionType.COMPLEX) && !forceBgTransit)) {
                    if (fromPresenter == null)
                        transitFromBackground();
                    else {
                        // cover previous part or anim out next part
                        IView fromView = fromPresenter.getView();
                        // Raising the outgoing view above the incoming one means fading it out
                        // reveals the incoming view underneath.
                        fromView.bringToFront();
                        if (transitionDef.animationOut == null)
                            transitionDef.animationOut = TransitionDefinitionAndroid.createDefaultAnimation_Out();

                        // With animationIn cleared, AnimationFinishHandler expects only the out
                        // animation to end (a required count of 1).
                        transitionDef.animationIn = null;
                        if (toPresenter != null) {
                            IView toView = toPresenter.getView();
                            toView.setAlpha(1.f);
                            toView.setVisible(true);
                            toPresenter.start();
                            // Captures the outgoing presenter and its animation now, so the
                            // deferred callback uses these values even if the fields change before
                            // waitBeforeStart fires.
                            IModelPresenter<?> fromP = fromPresenter;
                            Animation outAnimation = (Animation) transitionDef.animationOut.getNativeAnimation();
                            toPresenter.waitBeforeStart(() -> runTransition(fromP, outAnimation));
                        }
                        else
                            runTransition(fromPresenter, (Animation) transitionDef.animationOut.getNativeAnimation());
                    }
                }
                else if (!appContext.getVideoTransitionMode().equals(VideoTransitionMode.OFF)
                        && transitionBackground != null) {
                    // neither side can animate itself, fade through the background
                    transitToBackground();
                }
                else {
                    // Here fromPresenter is non-null. Hiding it at once and posting the finish
                    // gives an instant switch when neither a self-animation nor a background fade
                    // is available.
                    PlatformImpl.convertView(fromPresenter.getView()).setAlpha(0.f);
                    parentView.post(offTransiitonInvoker);
                }
            }
            else {    // append/superimpose section
                if (fromPresenter != null) {
                    // An outgoing presenter that cannot leave with this type gets no out
                    // animation, so it stays in place under the incoming view.
                    if (!fromPresenter.canTransitFrom(transitionDef.transitionType))
                        transitionDef.animationOut = null;
                    if (transitionDef.animationOut != null)
                        runTransition(fromPresenter, (Animation) transitionDef.animationOut.getNativeAnimation());
                }
                if (toPresenter != null && transitionDef.animationIn != null) {
                    IView toView = toPresenter.getView();
                    toView.setAlpha(1.f);
                    toView.setVisible(true);
                    runTransition(toPresenter, (Animation) transitionDef.animationIn.getNativeAnimation());
                } else if (fromPresenter==null ||  transitionDef.animationOut==null) {
                    // no animation was specified, finish off
                    offTransiitonInvoker.run();
                }
            }
        }
        else
            offTransiitonInvoker.run();
    }

    /**
     * A full-size layout normally, or a shrunken layout that is scaled back up when the shelf
     * patch applies. backgroundView must already exist because the patch sets its pivot and scale.
     */
    public final FrameLayout.LayoutParams setupBackgroundLayout() {
        if (!ShelfPatcher.isPatchRequired(parentView)) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        return ShelfPatcher.setupBackgroundLayout(parentView, backgroundView);
    }

    public final void transitToBackground() {
        if (isRtDebugActive)
            rtLogAction("transitToBackground");

        // The view is added last, so it draws on top of both presenters' views.
        backgroundView = new View(parentView.getContext());
        FrameLayout.LayoutParams bgLayout = setupBackgroundLayout();

        backgroundView.setBackground(transitionBackground);

        parentView.addView(backgroundView, bgLayout);
        if (fromPresenter != null) {
            Animation fromBgAnimation = (Animation) TransitionDefinitionAndroid.createDefaultAnimation_In().getNativeAnimation();
            adjustDuration(fromPresenter, null, fromBgAnimation);
            // The fade-in takes half of the outgoing duration, for example 1000 ms by default
            // gives 500 ms; toBgAnimationListener then continues with transitFromBackground.
            fromBgAnimation.setDuration(fromBgAnimation.getDuration() / 2);
            fromBgAnimation.setAnimationListener(toBgAnimationListener);
            backgroundView.startAnimation(fromBgAnimation);
        }
        else
            transitFromBackground();
    }

    public final void transitFromBackground() {
        // The outgoing presenter is stopped and destroyed while the background hides it.
        if (fromPresenter != null) {
            fromPresenter.stop();
            fromPresenter.destroy();
        }

        if (toPresenter != null) {
            if (isRtDebugActive)
                rtLogAction("transitFromBackground: start");

            View toView = PlatformImpl.convertView(toPresenter.getView());
            toView.setAlpha(1.f);
            toView.setVisibility(View.VISIBLE);
            toPresenter.start();
            IModelPresenter<?> toP = toPresenter;
            // Waits until the incoming presenter is ready to start, then posts the background
            // fade-out to its view so it runs on the UI thread.
            toP.waitBeforeStart(() -> toP.getView().post(fromBgAnimationInvoker));
        }
        else {
            // With no incoming presenter there is nothing to reveal, so the background is removed
            // and the transition ends at once.
            if (backgroundView != null) {
                parentView.removeView(backgroundView);
                backgroundView = null;
            }
            offTransiitonInvoker.run();
        }
    }

    /**
     * Attaches the shared counting listener and sets the duration from both presenters before
     * starting the animation on the native view.
     */
    public void runTransition(IModelPresenter<?> presenter, Animation animation) {
        animation.setAnimationListener(aminationListener);
        adjustDuration(fromPresenter, toPresenter, animation);

        IView view = presenter.getView();
        View androidView = PlatformImpl.convertView(view);
        androidView.startAnimation(animation);
    }

    /**
     * Compares by identity against the wrapped native animation; a null wrapper never matches.
     */
    public static boolean isSameAnimation(Animation a, IAnimation b) {
        return b != null && (a == b.getNativeAnimation());
    }

    /**
     * Counts animation ends and reports completion after the last expected one. Two ends are
     * needed when both sides have presenters and animations, otherwise one. For example, with in
     * and out both running, the first end logs 1 of 2 and the second end reports.
     */
    public class AnimationFinishHandler implements Animation.AnimationListener {
        public int finishCount = 0;

        public void clear() {
            finishCount = 0;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Any null field means clean() has run, so the transition was cancelled.
            if (transitionDef == null || parentView == null || transitionEndListener == null) {   // check if cancelled
                if (isLogTrace()) logTrace ("onAnimationEnd: transition cancelled, skip");
                return;
            }
            if (isSameAnimation(animation, transitionDef.animationIn) || isSameAnimation(animation, transitionDef.animationOut)) {
                finishCount++;

                int requiredFinishCount = 1;
                if (fromPresenter != null && transitionDef.animationOut != null
                    && toPresenter != null && transitionDef.animationIn != null)
                    requiredFinishCount = 2;

                if (finishCount == requiredFinishCount) {
                    if (isLogTrace())
                        logTrace("onAnimationEnd - ready, invoking listener");

                    // The listener and presenters are copied before clean() nulls the fields, so
                    // they can still be passed to the listener.
                    ITransitionEndListener listener = transitionEndListener;
                    IModelPresenter<?> fromP = fromPresenter;
                    IModelPresenter<?> toP = toPresenter;
                    clean();
                    listener.onTransitionEnd(fromP, toP, SystemClock.elapsedRealtime() - animationStart, false);
                }
                else {
                    if (isLogTrace()) logTrace("onAnimationEnd: finished " + finishCount + " of " + requiredFinishCount + " animations");
                }
            }
            else {
                // Ends of animations not in the current definition are logged and not counted.
                logWarning("onAnimationEnd: unexpect animation event");
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    // ---------------------------------------------------------------------------------------
    // external control
    // ---------------------------------------------------------------------------------------

    @Override
    public void onExternalReady() {
        // Records the external signal; the transition runs only if the internal side is already
        // ready, and otherwise runTransitions starts it later.
        externalTransitionReady = true;
        if (internalTransitionReady) {
            runActualTransitions();
            externalTransitionReady = false;
            internalTransitionReady = false;
        }
    }

}
