/*
 * A widget that owns a list of child widgets built from its model's child list, and passes
 * lifecycle, layout, scale and transition calls on to them. updateItemView decides when to tear
 * the children down with removeChildren and rebuild them with createChildren; createWidget builds
 * each child, links it to its parent and attaches its view. Transition preparation and suspension
 * go out to the children through counting listeners, which report to this widget's presenterState
 * once every child has called back. All of these methods share the children list, and children
 * created after start() are started at once.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.WrapperWidgetModel;
import com.evbetia.player.ui.IModelPresenter;
import com.evbetia.player.ui.ModelPresenterState;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.widget.IWidget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.Validate;

@SuppressWarnings("rawtypes")
public abstract class WrapperWidget<Model extends WrapperWidgetModel<Model>> extends WidgetBase<Model> implements IScalable, IWidgetChild, IWidgetContainer {

    /**
     * Holds the children in creation order. getChildren returns this list itself, so callers such
     * as EmbedCreativeWidget.createChildren add to it directly.
     */
    private final List<IWidget<?>> children = new ArrayList<>();

    public synchronized List<IWidget<?>> getChildren() {
        return children;
    }

    @Override
    public void start() {
        super.start();
        for(IWidget<?> child: children) {
            child.start();
        }
    }

    @Override
    public void stop() {
        super.stop();
        for(IWidget<?> child: children) {
            child.stop();
        }
    }

    @Override
    public void prepareTransitionTo(
            ITransitionable.OnPrepareListener preparedListener,
            TransitionType transitionType,
            TransitionConf transitionConf
    ) {
        // The listener is stored before the fan-out because, with no children,
        // ContainerPrepareListener calls presenterState.onPrepared() inside prepare itself.
        presenterState.setOnPreparedListener(preparedListener);
        // A fresh listener per call keeps each transition's countdown separate from earlier ones.
        new ContainerPrepareListener().prepare(presenterState, children, transitionType, transitionConf, isLogDebug());
    }


    @Override
    public void prepareTransitionFrom(
            ITransitionable.OnSuspendListener preparedListener , TransitionType transitionType
    ) {
        presenterState.setOnSuspendedListener(preparedListener);
        new ContainerSuspendListener().suspend(presenterState, children, transitionType, isLogDebug());
    }


    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        for (IModelPresenter<?> child : children) {
            child.beforeTransitionFrom( transitionType);
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        for (IModelPresenter<?> child : children) {
            child.beforeTransitionTo( transitionType);
        }
    }

    /**
     * The result is true only when every child agrees, so a widget with no children always returns
     * true.
     */
    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        for (IModelPresenter<?> child : children) {
            if (!child.canTransitFrom( transitionType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        for (IModelPresenter<?> child : children) {
            if (!child.canTransitTo( transitionType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void destroy() {
        // The children are stopped, detached and destroyed while this widget's own view still
        // exists, before super.destroy() tears it down.
        removeChildren();
        super.destroy();
    }

    private void removeChildren() {
        if (isLogDebug()) {
            logTrace( "destroyChildren");
        }
        // Every child is stopped before any view is removed or any child is destroyed.
        for(IWidget<?> child: children) {
            child.stop();
        }
        if (getPresenterView() != null) {
            getPresenterView().removeAllViews();
        }

        for(IWidget<?> child: children) {
            child.destroy();

            // Clears the back link so the destroyed child no longer points at this container.
            if (child instanceof IWidgetChild) {
                ((IWidgetChild) child).setParent(null);
            }
        }

        // Emptying the list makes a following createChildren start from nothing, and keeps start
        // and stop away from destroyed widgets.
        children.clear();
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> updateInfo) {
        super.updateItemView(updateInfo);
        WrapperWidgetModel model = this.getModel();
        WrapperWidgetModel oldModel = (WrapperWidgetModel) this.getOldModel();
        // Children are rebuilt on the first update (no old model), when the child list differs, or
        // for update type UPDATE_POSITION.
        if (oldModel == null || childrenListChanged((Model) model, (Model) oldModel) || updateInfo.hasUpdateType(ModelUpdateInfo.UPDATE_POSITION)) {
            // On the first update there are no children yet, so the removal step is skipped.
            if (oldModel != null) {
                removeChildren();
            }
            createChildren();
        }
    }

    public void createChildren() {
        List<?> children = ((WrapperWidgetModel<?>) getModel()).getChildren();
        // Each model child is either a WidgetModel or is cast to ModelElement. createElementWidget
        // here only logs an error and returns null.
        for(Object childObj: children) {
            if (childObj instanceof WidgetModel) {
                WidgetModel child = (WidgetModel)childObj;
                createChildWidget(child);
            } else {
                ModelElement child = (ModelElement)childObj;
                createElementWidget(child);
            }
        }
        // children created after this widget was started have to be started here
        if(isStarted()) {
            for(IWidget<?> child: this.children) {
                child.start();
            }
        }
    }

    public boolean childrenListChanged(Model model, Model oldModel) {

        // Two distinct model instances count as changed even when their child lists are equal. The
        // same instance, or two nulls, counts as unchanged.
        return model != oldModel || (model != null && (oldModel == null || !model.children.equals(oldModel.children)));
    }

    public IWidget<?> createChildWidget(WidgetModel<?> model) {
        // Passing true makes createWidget attach the child's view to this widget's presenter view.
        // The child joins the list only after it is built.
        IWidget<?> presenter = createWidget(getPresenterView(), this, model, true);
        children.add(presenter);
        return presenter;
    }

    public IWidget<?> createElementWidget(ModelElement<?> element) {
        logError( "method createElementWidget is not implemented");
        return null;
    }

    public void removeChild(IWidget<?> child) {
        // Unlike removeChildren, this leaves the child's parent link set.
        children.remove(child);
        child.stop();
        getPresenterView().removeView(child.getView());
        child.destroy();
    }


    @Override
    public boolean updateLayout(boolean fullScreen) {
        // The non-short-circuit |= calls updateLayout on every child even after an earlier one has
        // reported a change.
        boolean changed = super.updateLayout(fullScreen);
        for (IWidget<?> child : children) {
            changed |= child.updateLayout(fullScreen);
        }
        return changed;
    }


    /**
     * The parent is set before createModelView, so the child already has its container while it
     * builds its view. With addToParent false, the caller must attach the view itself.
     */
    public static IWidget<?> createWidget(IContainerView parentPresenterView, IWidgetContainer parentWidget, WidgetModel<?> model, boolean addToParent) {
        IWidget<?> presenter = ContainerWidget.createWidgetInstance(model);
        if (presenter instanceof IWidgetChild) {
            ((IWidgetChild) presenter).setParent(parentWidget);
        }
        presenter.createModelView(parentPresenterView, model);
        if (addToParent) {
            parentPresenterView.addView(presenter.getView());
        }
        return presenter;
    }

    @Override
    public void updateScale(LayoutScale newScale) {
        // A failure in one child is logged and shown as that child's view error, so the remaining
        // children are still rescaled.
        for(IWidget<?> child: children) {
            if (child instanceof IScalable) {
                try {
                    ((IScalable) child).updateScale(newScale);
                } catch (Throwable e) {
                    String errorMsg = "error while updating scale " + e;
                    logError( errorMsg, e);
                    child.setViewError(errorMsg);
                }
            }
        }
    }

    public interface IWidgetVisitor<ParamType> {
        void visit(IWidget<?> widget, ParamType param);
    }

    /**
     * Only direct children are visited, not their descendants.
     */
    public <ParamType> void traverseWidgets(IWidgetVisitor<ParamType> visitor, ParamType param) {
        for(IWidget<?> child: children) {
            visitor.visit(child, param);
        }
    }

    @Override
    public long getAutoDuration() {
        // Takes the longest of its own duration and its children's. For example, own 5000 with
        // children 3000 and 8000 gives 8000.
        long duration = super.getAutoDuration();
        for(IWidget<?> child: children) {
            duration = Math.max(duration, child.getAutoDuration());
        }
        return duration;
    }

    /**
     * Counts down one step per child onPrepared callback and calls presenterState.onPrepared once
     * the count reaches zero. In debug mode a set records which children still owe a callback.
     */
    public static class ContainerPrepareListener implements ITransitionable.OnPrepareListener {

        Set<IModelPresenter<?>> debugSet;
        int callbackCunt;

        ModelPresenterState presenterState;

        public void prepare(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children, TransitionType transitionType, TransitionConf transitionConf, boolean debug) {
            this.presenterState = presenterState;
            // The count is set before any child is prepared, because a child may call onPrepared
            // inside prepareTransitionTo. With 3 children, the third callback takes the count from
            // 1 to 0 and completes the preparation.
            this.callbackCunt = children.size();
            if (callbackCunt > 0) {
                if(debug) {
                    debugSet = new HashSet<>();
                }
                for (IModelPresenter<?> child : children) {
                    // Each child enters the set just before its own prepare call, so a callback
                    // made during that call already finds it there.
                    if (debugSet != null) {
                        debugSet.add(child);
                    }

                    child.prepareTransitionTo(this, transitionType, transitionConf);
                }
            } else {
                this.presenterState.onPrepared();
            }
        }

        @Override
        public synchronized void onPrepared(ITransitionable presenter) {
            if (debugSet != null) {
                // In debug mode, Validate.isTrue throws IllegalArgumentException for a callback
                // after completion or from a presenter that is not in the set. Without debug,
                // extra callbacks push the counter below zero and never trigger completion again.
                Validate.isTrue(this.callbackCunt != 0, "child onPrepared is not supposed to be called here!");
                Validate.isTrue(this.debugSet.remove(presenter), "callback from unknown presenter!");
                AppContext.logger().debug( this, "child onPrepared " + presenter.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
            }
            if (--this.callbackCunt == 0) {
                if (this.debugSet != null) {
                    Validate.isTrue(this.debugSet.isEmpty(), "child onPrepared: zero counter non-empty set, not expected!");
                    AppContext.logger().debug( this, "child onPrepared ready");
                }
                this.presenterState.onPrepared();
            }
        }

    }

    /**
     * Does for suspension what ContainerPrepareListener does for preparation, ending in
     * presenterState.onSuspended.
     */
    public static class ContainerSuspendListener implements ITransitionable.OnSuspendListener {

        Set<IModelPresenter<?>> debugSet;

        int callbackCunt;

        ModelPresenterState presenterState;

        public void suspend(ModelPresenterState presenterState, List<? extends IModelPresenter<?>> children, TransitionType transitionType, boolean debug) {
            this.presenterState = presenterState;
            // As in prepare, the count is fixed before any child can call back synchronously.
            this.callbackCunt = children.size();
            if (callbackCunt > 0) {
                if(debug) {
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
        public synchronized void onSuspended(ITransitionable presenter) {
            if (this.debugSet != null) {
                Validate.isTrue(this.callbackCunt != 0, "child onSuspend is not supposed to be called here");
                Validate.isTrue(this.debugSet.remove(presenter), "callback from unknown presenter!");
                AppContext.logger().debug( this, "child onSuspended " + presenter.getClass().getSimpleName() + " (" + debugSet.size() + " remaining)");
            }
            if (--this.callbackCunt == 0) {
                if (this.debugSet != null) {
                    Validate.isTrue(this.debugSet.isEmpty(), "child onSuspended: zero counter non-empty set, not expected!");
                    AppContext.logger().debug( this, "child onSuspend ready");
                }
                this.presenterState.onSuspended();
            }
        }

    }

}
