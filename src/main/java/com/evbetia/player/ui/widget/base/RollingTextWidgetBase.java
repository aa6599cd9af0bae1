/*
 * Shows rolling text through a platform presenter that is created only after a model update has
 * been applied and a positive scale is known. updateItemView and updateScale can each post
 * creation to the presenter view. The null check inside each posted runnable keeps a second posted
 * task from creating another presenter. Once the presenter exists, later updates push text or
 * scale to it. start resumes it, while stop and beforeTransitionFrom terminate it.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IRollingTextPresenter;

public class RollingTextWidgetBase<Model extends RollingTextWidgetModel<Model>>
        extends WidgetBase<Model>
        implements
        IScalable,
        IWidgetChild {


    private IRollingTextPresenter presenter;
    /**
     * initial update applied - if scale is not yet known, we may keep the context for lazy update
     */
    boolean hasInitialUpdate = false;
    /**
     * Stays 0 until updateScale runs; x > 0 is the test for a known scale.
     */
    PointF scale = new PointF(0, 0);

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {

        super.updateItemView(updateInfo);

        Model model = getModel();
        if (model == null || getPresenterView() == null) {
            return;
        }
        // Updates that carry no change neither mark the initial update nor touch the presenter.
        if (!updateInfo.hasUpdate()) {
            return;
        }

        hasInitialUpdate = true;

        // While the scale is unknown, only hasInitialUpdate is recorded, and updateScale creates
        // the presenter later.
        if (this.scale.x > 0) {
            if (presenter == null) {
                getPresenterView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (presenter == null) {
                            createView();
                        }
                    }
                });

            } else {
                presenter.updateText(model.getFormattedContent());
            }
        }
    }

    @Override
    public void updateScale(LayoutScale scale) {

        // The shared flag chooses root scale when accelerated and compound scale otherwise.
        boolean isAccelerated = this.appContext.getSharedStore().isRollingTextAccelerated();

        if (isAccelerated) {
            this.scale.x = scale.getRootScaleX();
            this.scale.y = scale.getRootScaleY();
        } else {
            this.scale.x = scale.getCompoundScaleX();
            this.scale.y = scale.getCompoundScaleY();
        }

        if (this.presenter != null) {
            presenter.updateScale(
                    this.scale.x,
                    this.scale.y
            );
        } else if (hasInitialUpdate) {
            /*
             *    lazy init
             */
            getPresenterView().post(new Runnable() {
                @Override
                public void run() {
                    if (presenter == null) {
                        createView();
                    }
                }
            });
        }
    }

    /**
     * Uses the current scale object. If start already ran before the presenter existed, it is
     * resumed here, because start could not resume it.
     */
    private void createView() {
        presenter =
                Platform.UI.createRollingTextPresenter(getPresenterView(), getModel(), this.scale);
        getPresenterView().addView(presenter.getView());

        if (isStarted()) {
            presenter.resume();
        }
    }

    @Override
    public void start() {
        if(!isStarted()) {
            super.start();
            if (presenter != null) {
                presenter.resume();
            }
        }
    }

    @Override
    public void prepareTransitionFrom(
            ITransitionable.OnSuspendListener suspendedListener,
            TransitionType transitionType
    ) {
        super.prepareTransitionFrom(suspendedListener, transitionType);
    }

    @Override
    public void stop() {
        if (isStarted()) {
            super.stop();
        }
        // Terminated even if the widget was not started, so a presenter created before start is
        // also stopped.
        if (presenter != null) {
            presenter.terminate();
        }
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        if (presenter != null) {
            presenter.terminate();
        }
    }


    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
    }

    @Override
    public void destroy() {
        super.destroy();
        // The presenter is only dropped here, not terminated; termination happens in stop or
        // beforeTransitionFrom.
        presenter = null;
    }


    @Override
    public boolean isClipChildren() {
        return true;
    }


}
