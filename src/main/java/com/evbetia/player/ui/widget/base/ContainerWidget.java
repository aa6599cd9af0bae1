/*
 * Holds a list of child widgets built from the model's children and forwards lifecycle, layout,
 * scaling and transition calls to them. updateItemView builds the children on the first update and
 * rebuilds them when the model changes. Each child is created through the platform widget mapper,
 * given this container as parent and added to the presenter view; when the model has touch
 * effects, a touch widget is added right after it. Transition preparation and suspension fan out
 * to every child, and counting listeners report to the container's presenter state only after the
 * last child has answered.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.ModelPresenterState;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.widget.ErrorWidget;
import com.evbetia.player.ui.widget.IWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Lazy;

import org.apache.commons.lang3.Validate;
import org.koin.java.KoinJavaComponent;

public abstract class ContainerWidget<Model extends ContainerWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetContainer {
    /**
     * Holds both content widgets and their touch widgets, in creation order; the list is cleared
     * only by removeChildren.
     */
    private final List<IWidget<?>> children = new ArrayList<>();
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    public synchronized List<IWidget<?>> getChildren() {
        return children;
    }

    @Override
    public void start() {
        // The container starts before its children, and stop likewise stops the container before
        // them.
        super.start();
        for (IWidget<?> widget : children) {
            widget.start();
        }
    }

    @Override
    public void stop() {
        super.stop();

        for (IWidget<?> widget : children) {
            widget.stop();
        }
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener onPrepareListener, TransitionType transitionType, TransitionConf conf) {
        // A new listener per call keeps the counts of separate transitions apart.
        presenterState.setOnPreparedListener(onPrepareListener);
        new ContainerPrepareListener().prepare(presenterState, children, transitionType, conf, isLogDebug());
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener listener, TransitionType transitionType) {
        presenterState.setOnSuspendedListener(listener);
        new ContainerSuspendListener().suspend(presenterState, children, transitionType, isLogDebug());
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        for (IModelPresenter<?> child : children) {
            child.beforeTransitionFrom(transitionType);
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        for (IModelPresenter<?> child : children) {
            child.beforeTransitionTo(transitionType);
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        for (IModelPresenter<?> child : children) {
            if (!child.canTransitFrom(transitionType)) return false;
        }
        return true;
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        for (IModelPresenter<?> child : children) {
            if (!child.canTransitTo(transitionType)) return false;
        }
        return true;
    }

    @Override
    public void destroy() {
        removeChildren();
        super.destroy();
    }

    /**
     * All children are stopped first, then every view is detached at once, then each child is
     * destroyed and unlinked from this parent before the list is cleared.
     */
    private void removeChildren() {
        if (isLogDebug()) logTrace("destroyChildren");
        for (IWidget<?> child : children) {
            child.stop();
        }
        // The presenter view can be absent, so view removal is skipped in that case while the
        // children are still destroyed.
        if (getPresenterView() != null) {
            getPresenterView().removeAllViews();
        }
        for (IWidget<?> child : children) {
            child.destroy();
            if (child instanceof IWidgetChild) {
                ((IWidgetChild)child).setParent(null);
            }
        }
        children.clear();
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> update) {
        super.updateItemView(update);

        Model model = getModel();
        Model oldModel = getOldModel();

        // No old model means first initialization, so children are built without removing
        // anything.
        if (oldModel == null || chdilrenListChanged(model, oldModel)) {
            if (oldModel != null) { // do not remove on first initialization
                removeChildren();
            }
            createChildren();
        }
    }


    /**
     * Appends to the existing list. Children created while the container is already running are
     * started at once, because start has already passed over them.
     */
    public void createChildren() {
        for (WidgetModel<?> childModel : getModel().getChildren()) {
            createChildWidget(childModel);
        }
        if (isStarted()) {
            for (IWidget<?> child : children) {
                child.start();
            }
        }
    }

    /**
     * True whenever the two models are different objects; only for the same object does it compare
     * the children lists with equals.
     */
    public boolean chdilrenListChanged(Model model, Model oldModel) {
        return model != oldModel || !model.getChildren().equals(oldModel.getChildren());
    }

    public IWidget<?> createChildWidget(WidgetModel<?> widgetModel) {
        // The widget is added to the list and to the presenter view before any touch widget, so
        // the touch widget follows it in both.
        IWidget<?> widget = createdWidget(getPresenterView(), this, widgetModel, true);
        children.add(widget);

        if (widgetModel.touch != null) {
            TouchWidgetModel touchModel = new TouchWidgetModel(widgetModel.touch, widgetModel, widget);
            // A touch widget is created only when the touch settings have at least one effect;
            // otherwise the touch data is ignored.
            if (touchModel.hasAnyEffect()) {
                IWidget<?> touchWidget = createdWidget(getPresenterView(), this, touchModel, true);
                children.add(touchWidget);
            }
        }
        return widget;
    }

    /**
     * Unlike removeChildren, this does not clear the child's parent link.
     */
    public void removeChild(IWidget<?> child) {
        children.remove(child);
        child.stop();
        getPresenterView().removeView(child.getView());
        child.destroy();
    }

    @Override
    public boolean updateLayout(boolean force) {
        boolean childLayoutChanged = super.updateLayout(force);

        for (IWidget w : children) {
            // The child call comes first in the expression so every child is laid out even after
            // an earlier one reported a change.
            childLayoutChanged = w.updateLayout(force) || childLayoutChanged;
        }

        return childLayoutChanged;
    }

    /**
     * The parent is set before createModelView, so view creation can already reach the parent, for
     * example for its layout scale.
     */
    public static IWidget<?> createdWidget(IContainerView container, IWidgetContainer parent, WidgetModel<?> widgetModel, boolean addToView) {
        IWidget<?> widget = createWidgetInstance(widgetModel);
        if (widget instanceof IWidgetChild) {
            IWidgetChild childWidget = (IWidgetChild)widget;
            childWidget.setParent(parent);
        }
        widget.createModelView(container, widgetModel);

        if (addToView) {
            container.addView(widget.getView());
        }

        return widget;
    }
    /**
     * Never returns null: a missing mapping or a failed instantiation yields an ErrorWidget with a
     * message. For a model class named ClockWidgetModel, the missing-widget message names just
     * Clock.
     */
    public static IWidget<?> createWidgetInstance(WidgetModel<?> widgetModel) {
        IWidget<?> widget = null;
        Class<? extends WidgetModel<?>> modelClass = (Class<? extends WidgetModel<?>>)widgetModel.getClass();
        Class<? extends IWidget<?>> widgetClass = (Class<? extends IWidget<?>>)Platform.INSTANCE.getWidgetMapper().getWidgetClass(modelClass);
        String err = null;
        if (widgetClass != null) {
            try {
                // newInstance needs a no-argument constructor on the mapped widget class; any
                // exception it throws is turned into the error text below.
                widget = widgetClass.newInstance();
            } catch (Exception ex) {
                err =  "error creating widget for " + widgetModel.getClass().getSimpleName() + ", pease update player.\nError detail: \n" + ex;
            }
        }
        if (widget == null) {
            if (err == null) {
                String name = widgetModel.getClass().getSimpleName().replaceAll("(Model|Widget|Presenter)", "");
                err = "No widget is installed for " + name + ", please update player";
            }
            widget = new ErrorWidget(err);
        }
        return widget;
    }

    @Override
    public void updateScale(LayoutScale newScale) {
        // Each child is scaled inside its own try, so one failing child shows an error view
        // without stopping the rest.
        for (IWidget<?> widget : children) {
            if (widget instanceof IScalable) {
                try {
                    ((IScalable)widget).updateScale(newScale);
                } catch (Throwable ex) {
                    String alarm = "error while updating scale " + ex;
                    logError(alarm, ex);
                    widget.setViewError(alarm);
                }
            }
        }
    }

    public interface IWidgetVisitor<ParamType> {
        public void visit(IWidget<?> widget, ParamType param);
    }
    /**
     * Visits only direct children, not their descendants.
     */
    public <ParamType> void traverseWidgets(IWidgetVisitor<ParamType> visitor, ParamType param) {
        for (IWidget<?> widget : children) {
            visitor.visit(widget, param);
        }
    }

    @Override
    public long getAutoDuration() {
        // The container's auto duration is the largest of its own and its children's, so the
        // longest child decides it.
        long maxAutoDuration = super.getAutoDuration();
        for (IWidget<?> child : children) {
            maxAutoDuration = Math.max(maxAutoDuration, child.getAutoDuration());
        }
        return maxAutoDuration;
    }

    /**
     * Counts down one callback per child and signals the presenter state once the count reaches
     * zero. With an empty child list it signals immediately.
     */
    public static class ContainerPrepareListener implements ITransitionable.OnPrepareListener {
        ModelPresenterState presenterState;
        int callbackCount;
        Set<IModelPresenter<?>> debugSet;

        public void prepare(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children, TransitionType transitionType, TransitionConf conf, boolean debug) {
            this.presenterState = presenterState;
            // The count is set before any child is asked, and each child is added to the debug set
            // before its call, so a child that answers at once is already counted and known.
            this.callbackCount = children.size();

            if (callbackCount > 0) {
                if (debug) {
                    debugSet = new HashSet<>();
                }
                for (IModelPresenter<?> child : children) {
                    if (debugSet != null) {
                        debugSet.add(child);
                    }
                    child.prepareTransitionTo(this, transitionType, conf);
                }
            } else {
                this.presenterState.onPrepared();
            }
        }

        @Override
        public synchronized void onPrepared(ITransitionable transitionable) {
            if (debugSet != null) {
                Validate.isTrue(callbackCount != 0, "child onPrepared is not supposed to be called here!");
                Validate.isTrue(debugSet.remove(transitionable), "callback from unknown presenter!");
                AppContext.logger().trace(this, "child onPrepared " + transitionable.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
            }

            if (--callbackCount == 0) {
                if (debugSet != null) {
                    Validate.isTrue(debugSet.isEmpty(), "child onPrepared: zero counter non-empty set, not expected!");
                    AppContext.logger().trace(this, "child onPrepared ready");
                }

                presenterState.onPrepared();
            }
        }
    }

    /**
     * Mirrors the prepare listener for the suspend phase: one onSuspended per child, and the
     * presenter state is told once all have answered or at once when there are no children.
     */
    public static class ContainerSuspendListener implements ITransitionable.OnSuspendListener {
        ModelPresenterState presenterState;
        int callbackCount;
        Set<IModelPresenter<?>> debugSet;

        public void suspend(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children, TransitionType transitionType, boolean debug) {
            this.presenterState = presenterState;
            this.callbackCount = children.size();

            if (callbackCount > 0) {
                if (debug) {
                    debugSet = new HashSet<>();
                }
                for (IModelPresenter<?> child : children) {
                    if (debugSet != null) {
                        debugSet.add(child);
                    }
                    child.prepareTransitionFrom(this, transitionType);
                }
            } else {
                this.presenterState.onSuspended();
            }
        }

        @Override
        public synchronized void onSuspended(ITransitionable transitionable) {
            if (debugSet != null) {
                Validate.isTrue(callbackCount != 0, "child onSuspend is not supposed to be called here");
                Validate.isTrue(debugSet.remove(transitionable), "callback from unknown presenter!");
                AppContext.logger().trace(this, "child onSuspended " + transitionable.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
            }

            if (--callbackCount == 0) {
                if (debugSet != null) {
                    Validate.isTrue(debugSet.isEmpty(), "child onSuspended: zero counter non-empty set, not expected!");
                    AppContext.logger().trace(this, "child onSuspend ready");
                }
                presenterState.onSuspended();
            }
        }
    }
}
