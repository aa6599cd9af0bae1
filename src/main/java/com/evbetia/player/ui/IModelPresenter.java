/*
 * Defines the lifecycle of a presenter that shows one model in a view. The presenter creates its
 * view, applies model updates, records view errors, and runs start, stop and destroy. Because it
 * extends ITransitionable, the same object also takes part in transitions.
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.view.IView;

/**
 * Shows a model in a view and keeps the view up to date with the model.
 *
 * @param <M> model type
 */
public interface IModelPresenter<M extends ModelElement<?>> extends ITransitionable {
	/**
	 * Creates the presenter's view for the model, in the context of the given view
	 */
	IView createView(IView contextView, M model);

	/**
	 * The update info may carry a model subtype, so one presenter accepts updates for derived
	 * models.
	 */
	void update(ModelUpdateInfo<? extends M> updateInfo);

	M getModel();

	@Override
	IView getView();

	void setViewError(String error);

	String getViewError();

	void clearViewError();

	boolean hasError();

	String getError();

	/**
	 * The target start time is stored for later reading through getStartTargetTime.
	 */
	void setStartTargetTime(long targetStartTime);

	long getStartTargetTime();

	void start();

	void stop();

	void destroy();

	/**
	 * Runs the callback once the presenter is ready to start
	 */
	void waitBeforeStart(Runnable onBeforeStart);

	/**
	 * @return how long the presenter wants to play by itself in ms, 0 for no own duration
	 */
	default long getAutoDuration() {
		// 0 means the presenter has no own duration, so the caller decides how long it plays.
		return 0;
	}
}
