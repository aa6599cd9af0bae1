/*
 * Drives an animated switch between an outgoing and an incoming presenter inside one container
 * ViewGroup. invoke resets any previous run and asks each presenter to get ready. Each presenter
 * reports back through onSuspended or onPrepared, and the matching ready runnable is run on the
 * main thread. Once both sides are ready, and any external sync partner has confirmed,
 * runActualTransitions picks one path: no effects, plain in/out animations, a fade-out over the
 * started incoming presenter, or a fade through a temporary background view. Every path ends by
 * calling the stored ITransitionEndListener, with the elapsed time since animationStart.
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
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;

public class PresenterTransition extends PresenterTransitionBase implements ITransitionable.OnPrepareListener, ITransitionable.OnSuspendListener, IPresenterTransition {

	/**
	 * Read once at construction, so later changes to the debug state do not affect this instance.
	 */
	final boolean isRtDebugActive = RtDebug.isActive(this);

	final IAndroidAppContext appContext = AndroidAppContext.getInstance();

	/**
	 * Fill shown by the temporary background view in the fade-through-background path; when it is
	 * null, that path is replaced by an immediate switch.
	 */
	Drawable transitionBackground;

	TransitionDefinitionAndroid transitionDef; // definition of current transition 
	ViewGroup parentView;
	
	@Override
	public ITransitionDefinition createDefaultDefinition(TransitionConf conf) {
		// A null conf falls back to TransitionConf.DEFAULT. A zero or negative duration keeps the
		// in animation's own default length instead of forcing a duration.
		if (conf == null)
			conf = TransitionConf.DEFAULT;
		if (conf.duration <= 0) {
			TransitionDefinitionAndroid def = new TransitionDefinitionAndroid(TransitionType.COVER, conf);
			def.createDefaultInAnimation();
			return def;
		}
		else {
			TransitionDefinitionAndroid def = new TransitionDefinitionAndroid(TransitionType.COVER, conf);
			def.createDefaultInAnimation(conf.duration);
			return def;
			
		}			
	}

	public PresenterTransition() {
		
	}

	/**
	 * Builds a rectangle drawable filled with the given ARGB colour to use as the transition
	 * background.
	 */
	public PresenterTransition(int backgroundColor) {
		ShapeDrawable d = new ShapeDrawable(new RectShape());
		d.getPaint().setStyle(Paint.Style.FILL);
		d.getPaint().setColor(backgroundColor);

		transitionBackground = d;
	}

	void rtLogAction(String message) {
		if (isRtDebugActive)
			RtDebug.setAction(this, message);
	}

	@Override
	public void setBackground(Object d) {
		// A new drawable is made from the constant state and mutated, so later changes to the
		// background do not leak into the caller's drawable. Null clears the background; any other
		// type is logged and the previous background is kept.
		if (d instanceof Drawable || d == null) {
			if (d != null) {
				transitionBackground = ((Drawable) d).getConstantState().newDrawable();
				transitionBackground.mutate();
			}
			else 
				transitionBackground = null;
		}
		else {
			logError("can't set background " + d);
		}
	}

	@Override
	public Object getBackground() {
		return transitionBackground;
	}

	@Override
	public void reset() {
		// Running animations are cancelled before clean() nulls the definition, so the finish
		// handler ignores any end events that arrive later.
		if (transitionDef != null) {
			if (transitionDef.animationIn != null) {
				transitionDef.animationIn.cancel();
			}
			if (transitionDef.animationOut != null) {
				transitionDef.animationOut.cancel();
			}
		}
		clean();
	}

	private void clean() {
		// Resets the finish counter so the next transition counts its own animation ends from
		// zero.
		aminationListener.clear();

		if (transitionDef != null) {
			Animation aIn = transitionDef.animationIn;
			Animation aOut = transitionDef.animationOut;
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
	 * The longer of the two presenter durations wins, and a negative value means "no preference".
	 * For example, from=300 and to=-1 gives 300, while both null gives -1 and so the default.
	 */
	private static long getTransitionDuration(ITransitionable from, ITransitionable to, long defaultVal) {
		long duration1 = from != null ? from.getTransitionDuration() : -1;
		long duration2 = to != null ? to.getTransitionDuration() : -1;
		long duration = Math.max(duration1, duration2);
		duration = duration < 0 ? defaultVal : duration ;
		return duration;
	}

	private static void adjustDuration(ITransitionable from, ITransitionable to, Animation animation) {
		// The animation's current duration acts as the fallback when neither presenter states one.
		animation.setDuration(getTransitionDuration(from, to, animation.getDuration()));
	}
	
	
	@Override
	public void invoke(IContainerView parentView, ITransitionEndListener transitionEndListener, 
		ITransitionDefinition transitionDef, IModelPresenter<?> fromPresenter, IModelPresenter<?> toPresenter) {

		if (isLogTrace()) logTrace("invoke - suspending old and preparing new view");		
		// Clears the previous transition first, so stale ready flags and counters cannot trigger
		// this one early.
		reset();

		// The casts require the Android bridge container and the Android definition type; any
		// other implementation throws ClassCastException.
		this.parentView = ((ContainerViewBridge)parentView).getViewGroup();
		this.transitionEndListener = transitionEndListener;
		this.transitionDef = (TransitionDefinitionAndroid)transitionDef;
		this.fromPresenter = fromPresenter;
		this.toPresenter = toPresenter;

		// A missing side counts as ready at once. With both presenters null, the transition runs
		// synchronously inside invoke.
		if (fromPresenter != null) {
			fromPresenter.prepareTransitionFrom(this, transitionDef.getTransitionType());
		}
		else {
			onSuspendReady.run();
		}

		if (toPresenter != null) {
			toPresenter.prepareTransitionTo(this, transitionDef.getTransitionType(), transitionDef.getTransitionConf());
		}
		else {
			onPrepareReady.run();
		}
	}

	@Override
	public void onSuspended(ITransitionable from) {
		// Callbacks from a presenter that is no longer the current one are ignored.
		if (from == fromPresenter) {
			runAction(fromPresenter, from, onSuspendReady);
		}
	}

	@Override
	public void onPrepared(ITransitionable to) {
		if (to == toPresenter) {
			runAction(toPresenter, to, onPrepareReady);
		}
	}

	Runnable onSuspendReady = new Runnable() {
		@Override
		public void run() {			
			if (isLogTrace()) logTrace("onSuspendReady");
			if (isRtDebugActive)
				rtLogAction("from:suspend ready");
			// A duplicate callback is only logged; the flag stays set, and the transition starts
			// as soon as the other side is also ready.
			if (fromReady) {
				logError("onSuspendReady called twice");
				rtLogAction("WARN: onSuspendReady called twice");
			}
			
			fromReady = true;
			if (fromReady && toReady) {
				runTransitions();
			}
		}
	};

	Runnable onPrepareReady = new Runnable() {
		@Override
		public void run() {			
			if (isLogTrace()) logTrace("onPrepareReady");
			if (isRtDebugActive)
					rtLogAction("to:prepare ready");
			if (toReady) {
				logError("onPrepareReady called twice");
				rtLogAction("WARN: onPrepareReady called twice");
			}
			
			toReady = true;
			if (fromReady && toReady) {
				runTransitions();
			}
		}
	};

	long animationStart;

	protected void runAction(ITransitionable expectedPresenter, ITransitionable actualPresenter, Runnable action) {	
		if (actualPresenter != expectedPresenter)
			return;
		
		// parentView is null after reset or clean, so late callbacks from an abandoned transition
		// are dropped.
		if (parentView == null) 
			return;

		// View and animation work must run on the UI thread, so calls from other threads are
		// posted to the container's message queue.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			action.run();
		}
		else {
			parentView.post(action);
		}	
	}


	protected void runTransitions() {
		internalTransitionReady = true;

		// The sync partner is told that this side is ready; when waitForExternalReady is set, the
		// real start is left to onExternalReady unless the partner already signalled.
		if (externalSync != null) {
			externalSync.onTransitionReady(slaveModelId);
		}
		
		if (waitForExternalReady) {
			if (!internalTransitionReady || !externalTransitionReady)
				return;
		}
		//both ready - proceed
		runActualTransitions();
		// Both flags are cleared after starting, so the next transition has to collect both
		// signals again.
		externalTransitionReady = false;
		internalTransitionReady = false;
	}

	private void runActualTransitions() {	
		if (parentView == null)
			return;

		if (isLogTrace()) 
			logTrace("runTransitions");

		// Start time used to report the total transition duration to the end listener.
		animationStart = SystemClock.elapsedRealtime();

		if (fromPresenter != null) {
			fromPresenter.beforeTransitionFrom(transitionDef.transitionType);
		}
		if (toPresenter != null) {
			toPresenter.beforeTransitionTo(transitionDef.transitionType);
		}
		
		// When the container needs the shelf layout patch, the incoming presenter is treated as
		// unable to animate, and the outgoing one as not complex, forcing the background path.
		boolean forceBgTransit = ShelfPatcher.isPatchRequired(parentView);
		
		if (effectsEnabled) {

			// Incoming presenter cannot animate itself: either the outgoing view fades away over
			// it, or both are crossfaded through the background view.
			if (toPresenter != null && (!toPresenter.canTransitTo(transitionDef.transitionType) || forceBgTransit)) {
				boolean fromTransitionComplex = (fromPresenter == null 
						|| fromPresenter.canTransitFrom(TransitionType.COMPLEX) && !forceBgTransit);
				
				if (fromTransitionComplex) {
										
					// Without an outgoing presenter there is nothing to hide, so the incoming
					// presenter is started straight away.
					if (fromPresenter == null) {
						transitFromBackground();
					}
					else {
						IView v = fromPresenter.getView();
						// The outgoing view is raised so it covers the incoming one while it fades
						// out.
						v.bringToFront(); //top player should be on top 

						if (transitionDef.animationOut == null) {
							transitionDef.animationOut = TransitionDefinitionAndroid.createDefaultAnimation_Out();
						}

						// Only the out animation runs here, so the finish handler expects exactly
						// one end event.
						transitionDef.animationIn = null;

						if (toPresenter != null) {
							IView tov = toPresenter.getView();
							tov.setAlpha(1);
							tov.setVisible(true);						
							
							toPresenter.start();
							
							// The fade-out waits until the incoming presenter reports it can
							// start, so no empty frame shows between them.
							final Runnable onAnimationOff = () -> {
								runTransition(fromPresenter, transitionDef.animationOut);
							};
							toPresenter.waitBeforeStart(onAnimationOff);						
						}
						else {
							runTransition(fromPresenter, transitionDef.animationOut);
						}
					}
				}		
				else {
					// With video transitions off or no background drawable, the outgoing view is
					// hidden at once and the switch finishes on the next UI message.
					if (appContext.getVideoTransitionMode().equals(VideoTransitionMode.OFF) || transitionBackground == null) {					
						PlatformImpl.convertView(fromPresenter.getView()).setAlpha(0);
						parentView.post(offTransiitonInvoker);
					}
					else 
						transitToBackground();
				}

			}
			
			else {		
				if (fromPresenter != null) {
					// An outgoing presenter that cannot do this transition type loses its out
					// animation and simply stays in place until the end callback.
					if (!fromPresenter.canTransitFrom(transitionDef.transitionType))
						transitionDef.animationOut = null;

					if (transitionDef.animationOut != null) {
						runTransition(fromPresenter, transitionDef.animationOut);
					}
				}

				// If no in animation runs and no out animation is running either, nothing would
				// ever fire the finish handler, so the switch is completed directly.
				if (toPresenter != null && transitionDef.animationIn != null) {
					IView tov = toPresenter.getView();
					tov.setAlpha(1);
					tov.setVisible(true);
					runTransition(toPresenter, transitionDef.animationIn);
				}
				else if (fromPresenter == null || transitionDef.animationOut == null)
					offTransiitonInvoker.run();
			}
		}
		else {
			// Effects disabled: the views are swapped with no animation.
			offTransiitonInvoker.run();
		}
	}

	/**
	 * Full-size layout unless the shelf patch applies, in which case ShelfPatcher supplies the
	 * layout params.
	 */
	private FrameLayout.LayoutParams setupBackgroundLayout() {
		if (!ShelfPatcher.isPatchRequired(parentView))
			return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				
		return ShelfPatcher.setupBackgroundLayout(parentView, backgroundView);
	}

	View backgroundView;

	private final Animation.AnimationListener toBgAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			transitFromBackground();
		}		
	};

	private void transitToBackground() {
		if (isRtDebugActive)
			rtLogAction("transitToBackground");

		// The background view is added last, so it draws above the presenter views while it fades
		// in.
		backgroundView = new View(parentView.getContext());
		FrameLayout.LayoutParams lp = setupBackgroundLayout();
		backgroundView.setBackground(transitionBackground);		
		parentView.addView(backgroundView, lp);

		if (fromPresenter != null) {
			Animation aIn = TransitionDefinitionAndroid.createDefaultAnimation_In();
			// Only the outgoing presenter's duration counts, and the result is halved. For
			// example, 800 ms gives a 400 ms fade-in, leaving the other half for the fade-out.
			adjustDuration(fromPresenter, null, aIn);

			//we give only half of transition time for each part
			aIn.setDuration(aIn.getDuration() / 2);
			aIn.setAnimationListener(toBgAnimationListener);
			backgroundView.startAnimation(aIn); 
		}
		else {
			transitFromBackground();
		}

	}

	private Runnable fromBgAnimationInvoker = () -> {			
			if (isRtDebugActive)
				rtLogAction("fromBgAnimationInvoker:run");
			
			Animation aOut = TransitionDefinitionAndroid.createDefaultAnimation_Out();
			// Only the incoming presenter's duration counts. It is halved unless the play clock is
			// enabled, in which case the fade-out gets the full time.
			adjustDuration(null, toPresenter, aOut);

			//half of transition time for each part, unless the play clock is enabled
			if (!appContext.getPlayClock().isEnabled())
				aOut.setDuration(aOut.getDuration() / 2);
			aOut.setAnimationListener(this.fromBgAnimationListener);				

			// Without a background view, the end handling still runs so the end listener is
			// called.
			if (backgroundView != null) {
				backgroundView.startAnimation(aOut); 
			}
			else {
				logWarning("no background for fromBgAnimationInvoker");
				this.fromBgAnimationListener.onAnimationEnd(aOut);
			}
	};	

	private void transitFromBackground() {

		// The outgoing presenter is stopped and destroyed while it is hidden under the background.
		if (fromPresenter != null) {
			fromPresenter.stop();
			fromPresenter.destroy();
		}

		if (toPresenter != null) {
			
			if (isRtDebugActive)
				rtLogAction("transitFromBackground: start");
			
			View v = PlatformImpl.convertView(toPresenter.getView());
			v.setAlpha(1);
			v.setVisibility(View.VISIBLE);
			toPresenter.start();

			// The background fade-out is posted once the incoming presenter signals it can start,
			// so it uncovers a view that is already running.
			Runnable onTransitionEnd = () -> toPresenter.getView().post(fromBgAnimationInvoker);
			toPresenter.waitBeforeStart(onTransitionEnd);			
		}
		else {
			//only background 

			if (backgroundView != null) {
				// No incoming presenter: the background is removed and the switch ends without
				// animation.
				parentView.removeView(backgroundView);
				backgroundView = null;
			}
			offTransiitonInvoker.run();
		}

	}

	private final Animation.AnimationListener fromBgAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Removal is posted rather than done inside the animation callback. The field is
			// cleared first, so a later run does not reuse the old view.
			if (backgroundView != null) {
				final View bg = backgroundView;
				final ViewGroup parent = parentView;
				backgroundView = null;
				parent.post(() -> parent.removeView(bg));
			}
			// The last argument is true only on this background path; the other paths pass false.
			transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, true);
		}		
	};

	/**
	 * Immediate switch: hide and stop the outgoing view, show the incoming one at full opacity,
	 * then report the end. Unlike the finish handler, this does not call clean().
	 */
	Runnable offTransiitonInvoker = () -> {
			if (fromPresenter != null) {
				PlatformImpl.convertView((IView)fromPresenter.getView()).setVisibility(View.INVISIBLE);
				fromPresenter.stop();
			}
			if (toPresenter != null) {
				View v = PlatformImpl.convertView((IView)toPresenter.getView());
				v.setAlpha(1); //restore full opacity
				v.setVisibility(View.VISIBLE);
			}
			transitionEndListener.onTransitionEnd(fromPresenter, toPresenter, SystemClock.elapsedRealtime() - animationStart, false);
	};
	/**
	 * Shared listener for the in and out animations; it counts their ends to detect when the
	 * transition is finished.
	 */
	AnimationFinishHandler aminationListener = new AnimationFinishHandler();
 
	protected void runTransition(IModelPresenter<?> presenter, Animation animation) {   
		animation.setAnimationListener(aminationListener);
		// Both presenters' durations are applied to each animation, so in and out animations end
		// together.
		adjustDuration(fromPresenter, toPresenter, animation);		
		PlatformImpl.convertView(presenter.getView()).startAnimation(animation);
	}
	
	/**
	 * Mirrors runTransitions: if this side is not ready yet, the flag is only recorded and
	 * runTransitions will start once it is.
	 */
	@Override
	public void onExternalReady() {
		externalTransitionReady = true;		
		if (internalTransitionReady) {
			runActualTransitions();
			externalTransitionReady = false;
			internalTransitionReady = false;
		}
	}
	

	/**
	 * Counts end events of the current definition's animations and finishes the transition when
	 * all expected ones have arrived.
	 */
	class AnimationFinishHandler implements Animation.AnimationListener {

		int finishCount = 0;

		public void clear() {			
			finishCount = 0;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			//transition may already be cleared at this moment, so nulls are no error 
			if (transitionDef == null || parentView == null || transitionEndListener == null) {
				if (isLogTrace()) 
					logTrace("onAnimationEnd: transition cancelled, skip");
				return;
			}

			// Ends from animations that belong to an earlier or replaced definition are not
			// counted.
			if (animation == transitionDef.animationIn || animation == transitionDef.animationOut) {
				finishCount++;
				// Two ends are expected only when both an out animation on the outgoing presenter
				// and an in animation on the incoming one were started; every other case runs a
				// single animation.
				int expectedFinishCount = 1;

				if (fromPresenter != null) {
					if (transitionDef.animationOut != null && toPresenter != null && transitionDef.animationIn != null)
						expectedFinishCount = 2;
				}
				
				if (finishCount == expectedFinishCount) {
					if (isLogTrace()) 
						logTrace("onAnimationEnd - ready, invoking listener");
					// The listener and presenters are copied first because clean() nulls the
					// fields before the listener is called.
					ITransitionEndListener listener = transitionEndListener;
					IModelPresenter<?> from = fromPresenter;
					IModelPresenter<?> to = toPresenter; 
					clean();
					listener.onTransitionEnd(from, to, SystemClock.elapsedRealtime() - animationStart, false);
				}
				else {
					if (isLogTrace()) logTrace("onAnimationEnd: finished " + finishCount + " of " + expectedFinishCount + " animations");				
				}
			}
			else
				logWarning("onAnimationEnd: unexpect animation event");
		}
	}


}
