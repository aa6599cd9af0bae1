/*
 * Shared state and default behaviour for presenter transitions: the from/to presenters, the end
 * listener, the active definition and the readiness flags, with clean() left to subclasses.
 * Definitions start from TransitionConf.DEFAULT with only the duration replaced. createDefinition
 * also attaches animations built by the platform factory for two named types. setExternalSync
 * joins the transition to a group coordinator, and reset() cancels the current definition's
 * animations before handing over to clean().
 */
package com.evbetia.player.ui.transition;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.transition.animation.IAnimationFactory;
import com.evbetia.player.ui.transition.animation.TranslateAnimationParameters;
import com.evbetia.player.ui.transition.animation.ZoomAnimationParameters;

public abstract class PresenterTransitionBase extends Loggable implements IPresenterTransition {

	/**
	 * Becomes true only through setExternalSync with a non-null sync; nothing in this class sets
	 * it back to false.
	 */
	protected boolean waitForExternalReady = false;
	protected boolean internalTransitionReady = false;
	protected boolean externalTransitionReady = false;
	protected ITransitionMasterSlaveSync externalSync = null;
	protected IModelPresenter<?> fromPresenter;
	protected IModelPresenter<?> toPresenter;
	protected ITransitionEndListener transitionEndListener;
	protected String slaveModelId;
	protected TransitionDefinitionBase transitionDef;
	protected boolean fromReady = false;
	protected boolean toReady = false;

	protected boolean effectsEnabled = true;

	public abstract void clean();

	public PresenterTransitionBase() {
	}

	@Override
	public ITransitionDefinition createDefaultDefinition() {
		return createDefaultDefinition(TransitionConf.DEFAULT);
	}

	@Override
	public ITransitionDefinition createDefaultDefinition(long duration) {
		return createDefaultDefinition(TransitionConf.DEFAULT.from()
			.setDuration(duration).build());
	}

	@Override
	public ITransitionDefinition createDefinition(
		long duration,
		float screenHeight,
		float screenWidth,
		String transitionType) {

		// Zero or negative durations are replaced before use, so the definition and every
		// animation get 1000, e.g. -1 becomes 1000 while 250 stays 250.
		if(duration <= 0) {
			duration = 1000;
		}

		ITransitionDefinition definition = createDefaultDefinition(TransitionConf.DEFAULT.from()
			.setDuration(duration).build());
		IAnimationFactory fact = Platform.UI.createAnimationFactory();

		// Matching is exact and case-sensitive; any other string returns the definition with no
		// animations set here, and a null type throws NullPointerException from the string switch.
		switch (transitionType) {
			case "Scale": {
				float centerX = 0.5f;
				float centerY = 0.5f;
				float fromX = 0;
				float fromY = 0;
				float toX = 1;
				float toY = 1;
				definition.setInAnimation(fact.createScaleAnimation(
					new ZoomAnimationParameters(fromX, fromY, toX, toY, centerX, centerY, duration)));
				break;
			}

			// Incoming view moves from one screen width to the left to 0, while the outgoing view
			// moves from 0 to one width to the right, over the same duration; with screenWidth
			// 1080 that is -1080→0 and 0→1080.
			case "Slide Right": {
				float fromX = -screenWidth;
				float fromY = 0;
				float toX = 0;
				float toY = 0;

				definition.setInAnimation(fact.createTranslateAnimation(
					new TranslateAnimationParameters(fromX, fromY, toX, toY, duration)));

				fromX = 0;
				fromY = 0;
				toX = screenWidth;
				toY = 0;
				definition.setOutAnimation(fact.createTranslateAnimation(
					new TranslateAnimationParameters(fromX, fromY, toX, toY, duration)));
				break;
			}
		}
		return definition;
	}

	@Override
	public void setEffectsEnabled(boolean enableEffects) {
		this.effectsEnabled = enableEffects;
	}

	@Override
	public boolean getEffectsEnabled() {
		return this.effectsEnabled;
	}

	@Override
	public void setExternalSync(ITransitionMasterSlaveSync externalSync, String slaveModelId) {
		// A null sync is ignored, so an earlier sync, model ID and waiting flag stay as they were.
		if (externalSync != null) {
			this.externalSync = externalSync;
			this.slaveModelId = slaveModelId;
			waitForExternalReady = true;
		}
	}

	@Override
	public ITransitionMasterSlaveSync getExternalSync() {
		return this.externalSync;
	}

	@Override
	public void reset() {
		// Works with no definition; animations are cancelled before clean() runs.
		if (this.transitionDef != null) {
			if (this.transitionDef.animationIn != null) {
				this.transitionDef.animationIn.cancel();
			}
			if (this.transitionDef.animationOut != null) {
				this.transitionDef.animationOut.cancel();
			}
		}
		clean();
	}
}
