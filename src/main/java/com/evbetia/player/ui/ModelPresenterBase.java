/*
 * Base presenter that binds one model element to a container view. createView builds the container
 * and sends an INIT update. update, which is also the model's listener callback, moves the
 * subscription when the source model changes and lets the subclass redraw through updateItemView.
 * It then refreshes the error overlay, the loading overlay and the one-shot info notification.
 * start and stop pair the subscription with activating and deactivating model updates, and destroy
 * stops the presenter and disposes its view. The transition hooks record prepared and suspended
 * flags in a ModelPresenterState, which calls the listeners.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.Color;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IRegionView;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IView;

import org.apache.commons.lang3.StringUtils;

public abstract class ModelPresenterBase<Model extends ModelElement<Model>> extends Loggable implements IModelPresenter<Model>, IModelListener<Model> {
   /**
    * Keeps subscribe and unsubscribe idempotent, so the listener is registered on the current
    * model at most once.
    */
   private boolean isSubscribedToModel = false;
   /**
    * Error from the view side, such as an exception thrown by updateItemView; it is kept apart
    * from the model's own error text.
    */
   private String viewError = null;
   private IContainerView presenterView;
   private Model model;
   /**
    * Set only while update runs, so subclasses can compare old and new models through getOldModel
    * inside updateItemView.
    */
   private Model oldModel;
   private ITextView errorView;
   private ILoadingView loadingView;
   private boolean isStarted;
   protected ModelPresenterState presenterState = new ModelPresenterState(this);
   long targetStartTime;
   protected IAppContext appContext = AppContext.getInstance();

   @Override
   public IView createView(IView contextView, Model model) {
      if (isLogTrace()) {
         // Logs only the model's class unless view trace is enabled, in which case the whole model
         // is logged.
         if (!AppContext.logger().isViewTraceEnabled()) {
            logTrace("create view on " + model.getClass());
         } else {
            logTrace("create view on " + model);
         }
      }
      presenterView = createPresenterView(contextView);
      // The first render goes through update with type INIT, so subscription and overlays follow
      // the same path as later updates.
      update(new ModelUpdateInfo<>(ModelUpdateInfo.INIT, model));
      return presenterView;
   }

   @SuppressWarnings("unchecked")
   @Override
   public IView createModelView(IView contextView, ModelElement<?> model) {
      // The cast is unchecked, so callers must pass a model of this presenter's type.
      return createView(contextView, (Model) model);
   }

   @Override
   public void onUpdate(ModelUpdateInfo<? extends Model> info) {
      // Model change notifications go through the same path as external updates.
      update(info);
   }

   @Override
   public void update(ModelUpdateInfo<? extends Model> updateInfo) {
      if (isLogDebug()) {
         logTrace("update " + updateInfo);
      }
      oldModel = getModel();
      // Unsubscribing while the model field still holds the old model removes the listener from
      // that model. Example: old A, new source B: the listener is removed from A, model becomes B,
      // and the listener is added to B. When the source is unchanged, the subscription is left
      // alone.
      if (updateInfo.getSource() != oldModel) {
         unsubscribeFromModel();
      }
      model = updateInfo.getSource();
      if (model != oldModel) {
         subscribeToModel();
      }
      if (updateInfo.hasUpdate()) {
         try {
            updateItemView(updateInfo);
            // Position is updated only for update type UPDATE_POSITION, and only after the item view update
            // succeeded.
            if (updateInfo.getUpdateType() == ModelUpdateInfo.UPDATE_POSITION) {
               updatePosition(updateInfo);
            }
         }
         catch (Throwable ex) {
            appContext.getLogger().error(this, "error updating item view", ex);
            setViewError("" + ex);
         }
      }
      updateErrorView();
      updateLoadingView();
      // Info text is one-shot: it is shown as a notification (if notifications are on) and then
      // cleared on the model. It is kept until a view exists.
      String modelInfo = model.getInfoText();
      if (!StringUtils.isEmpty(modelInfo) && getPresenterView() != null) {
         showNotificationIfEnabled(modelInfo);
         model.setInfoText(null);
      }
      oldModel = null; //cleanup
   }

   /**
    * Hook for subclasses; the base does nothing here.
    */
   public void updatePosition(ModelUpdateInfo<? extends Model> updateInfo) {
   }

   public abstract void updateItemView(ModelUpdateInfo<? extends Model> updateInfo);

   /**
    * Does nothing when there is no model or the listener is already registered, so repeated start
    * and update calls never add it twice.
    */
   public void subscribeToModel() {
      if (model != null && !isSubscribedToModel) {
         model.addModelListener(this);
         isSubscribedToModel = true;
      }
   }

   /**
    * Always resets the flag. If the model was set to null while subscribed, the listener cannot be
    * removed here and only an error is logged.
    */
   public void unsubscribeFromModel() {
      if (model != null && isSubscribedToModel) {
         model.removeModelListener(this);
      }
      if (model == null && isSubscribedToModel) {
         logError("model set to null without unsubscribing first, memory leak expected!!!");
      }
      isSubscribedToModel = false;
   }

   @Override
   public Model getModel() {
      return model;
   }

   @Override
   public IView getView() {
      return presenterView;
   }

   public Model getOldModel() {
      return oldModel;
   }

   public IContainerView createPresenterView(IView contextView) {
      IContainerView view = Platform.UI.createContainerView(contextView);
      view.setDimensions(-1, -1);
      return view;
   }

   public IContainerView getPresenterView() {
      return presenterView;
   }

   /**
    * Updates error view depending on either updateinfo or view exceptions
    */
   public void updateErrorView() {
      String modelError;
      if (getModel() != null) {
         modelError = this.model.getErrorText();
      } else {
         modelError = null;
      }
      boolean hasModelError = !StringUtils.isEmpty(modelError);
      // A model error wins over a view error. When there is no error, or notifications are off in
      // the shared store, the box is detached and both references are dropped, so the next error
      // builds a new overlay.
      if ((model != null && hasModelError || viewError != null) && getAppContext().getSharedStore().isNotifyOn()) {
         if (hasModelError) {
            createErrorView(modelError);
         } else {
            createErrorView(viewError);
         }
      } else {
         if (errorBox != null) {
            errorBox.removeFromParent();
         }
         errorView = null;
         errorBox = null;
      }
   }

   /**
    * Container that wraps errorView; the two are created and dropped together.
    */
   IContainerView errorBox;

   public void createErrorView(String errorMessage) {
      ITextView textErrorView = this.errorView;
      // The overlay views are built once and reused. Nothing is built before presenterView exists,
      // so an error before createView is only logged.
      if (textErrorView == null && this.presenterView != null) {
         ScaleTransform scale = getModelScale();
         textErrorView = Platform.UI.createUITextView(presenterView);
         textErrorView.setTextSize(11); //TODO: calculate depending on item height
         if (textErrorView.getTextSize() < 11) {
            // If the size the platform reports is below 11, the size becomes 121 divided by that
            // reported size. A reported size of 0 or less divides by 2 instead.
            textErrorView.setTextSize(121 / (textErrorView.getTextSize() > 0 ? textErrorView.getTextSize() : 2));
         }
         textErrorView.setTextAlign(ITextView.TextAlignment.CENTER);
         textErrorView.setTextColor(0xFFCC0000);
         textErrorView.setPositionAlign(IView.Alignment.CENTER);
         textErrorView.setDimensions(-1, -2);
         textErrorView.setPadding(2, 2, 2, 2, scale);
         textErrorView.setSingleLine(false);
         errorBox = Platform.UI.createContainerView(this.presenterView);
         // The corner radius is scale.syRound(4) clamped to the range 2 to 6; for example 9 gives
         // 6 and 1 gives 2.
         errorBox.setRoundedBackgroundColor(Color.getColor(0xFFEEEF, 0.8F), Math.min(Math.max(scale.syRound(4), 2), 6), 1, Color.getColor(0xFFAAAA, 1F));
         errorBox.addView(textErrorView);
         errorBox.setPositionAlign(IView.Alignment.CENTER);
         errorBox.setDimensions(-1, -2);
         this.presenterView.addView(errorBox);
         this.errorView = textErrorView;
      }
      if (AppContext.logger().isDebug(this)) {
         AppContext.logger().debug(this, "creating error view " + errorMessage);
      }
      if (textErrorView != null) {
         textErrorView.setContent("\u26A0 " + getSafeMessage(errorMessage));
         // Attaches the reused box again when it has no parent.
         if (errorBox.getParent() == null) {
            this.presenterView.addView(errorBox);
         }
      }
   }

   IContainerView debugTextContainer;
   ITextView debugTextView;

   /**
    * Shows a message in a bottom-centred box that is built on the first non-empty message. An
    * empty or null message removes the box and drops both references, so the next message builds
    * it again.
    */
   public void showDebugInfo(String message, int color) {
      if (!StringUtils.isEmpty(message)) {
         if (this.debugTextView == null) {
            ScaleTransform scale = getModelScale();
            this.debugTextView = Platform.UI.createUITextView(this.presenterView);
            this.debugTextView.setTextSize(10); //TODO: calculate depending on item height
            this.debugTextView.setTextAlign(ITextView.TextAlignment.CENTER);
            this.debugTextView.setPositionAlign(IView.Alignment.CENTER);
            this.debugTextView.setDimensions(-1, -2);
            this.debugTextView.setPadding(5, 5, 5, 5, scale);
            this.debugTextView.setSingleLine(false);

            this.debugTextContainer = Platform.UI.createContainerView(this.presenterView);
            this.debugTextContainer.setRoundedBackgroundColor(Color.getColor(0xCCCCCC, 0.4F), 4);
            this.debugTextContainer.setPositionAlign(IView.Alignment.BOTTOM_CENTER);
            this.debugTextContainer.setDimensions(-1, -2);
            this.debugTextContainer.setMargins(5, 5, 5, 5, scale);
            this.debugTextContainer.addView(this.debugTextView);
            this.presenterView.addView(this.debugTextContainer);
         }
         this.debugTextView.setTextColor(color);
         this.debugTextView.setContent("\uD83D\uDEE0 " + message);
      } else if (this.debugTextContainer != null) {
         this.debugTextContainer.removeFromParent();
         this.debugTextView = null;
         this.debugTextContainer = null;
      }
   }

   @Override
   public void setViewError(String error) {
      // Compares references: passing the same String object does nothing, while an equal text in a
      // different object still refreshes the overlay.
      if (this.viewError != error) {
         this.viewError = error;
         updateErrorView();
      }
   }

   @Override
   public String getViewError() {
      return viewError;
   }

   @Override
   public void clearViewError() {
      this.viewError = null;
      updateErrorView();
   }

   @Override
   public boolean hasError() {
      return this.viewError != null || model.hasError();
   }

   @Override
   public String getError() {
      // A view error takes precedence over the model's error text.
      if (this.viewError != null) {
         return this.viewError;
      }
      if (model != null && model.hasError()) {
         return model.getErrorText();
      }
      return null;
   }

   public void createLoadingView() {
      if (loadingView == null) {
         loadingView = Platform.UI.createLoadingView(getPresenterView());
      }
   }

   public void removeLoadingView() {
      if (loadingView != null) {
         loadingView.removeFromParent();
      }
      loadingView = null;
   }

   /**
    * On each call the loading overlay is removed once loading completes or the model reports an
    * error. Otherwise it is created on demand and given the name, data size and progress.
    */
   public void updateLoadingView() {
      boolean isLoadComplete = model.isLoadComplete();
      if (isLoadComplete || model.hasError()) {
         removeLoadingView();
      } else {
         createLoadingView();
         loadingView.setProgress(model.getDisplayName(), model.getDataSize(), model.getLoadProgress());
      }
   }

   public void activateUpdate() {
      model.activateUpdate();
   }

   public void deactivateUpdate() {
      model.deactivateUpdate();
   }

   @Override
   public void setStartTargetTime(long targetStartTime) {
      this.targetStartTime = targetStartTime;
   }

   @Override
   public long getStartTargetTime() {
      return targetStartTime;
   }

   @Override
   public void start() {
      // Subscribes on every call, even when already started; activateUpdate runs only when going
      // from stopped to started.
      subscribeToModel();
      if (!isStarted) {
         if (isLogDebug()) {
            logTrace("start");
         }
         isStarted = true;
         activateUpdate();
      }
   }


   /**
    * Called by stop when the presenter was started; subclasses can override what stopping does to
    * the model.
    */
   public void deactivateOnStop() {
      deactivateUpdate();
   }

   @Override
   public void stop() {
      // Unsubscribes even when not started; deactivation happens only when the presenter was
      // started.
      unsubscribeFromModel();
      if (isStarted) {
         if (isLogDebug()) {
            logTrace("stop");
         }
         deactivateOnStop();
         isStarted = false;
      }
   }

   @Override
   public void destroy() {
      if (isLogDebug()) {
         logTrace("destroy");
      }
      // stop runs before the fields are cleared, so the listener is removed while the model is
      // still set; clearing first would only log an error in unsubscribeFromModel.
      stop();
      if (getPresenterView() != null) {
         presenterView.removeAllViews(); //to detach all childs and unref
         presenterView.removeFromParent();
         presenterView.dispose();
      }
      presenterView = null;
      model = null;
      oldModel = null;
      errorView = null;
      loadingView = null;
   }

   @Override
   public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType, TransitionConf transitionConf) {
      // Marks the state prepared first, so the listener set on the next line is called at once.
      presenterState.setPrepared(true); //TODO: allow presenter to prepare?!
      presenterState.setOnPreparedListener(preparedListener);
   }

   @Override
   public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendedListener, TransitionType transitionType) {
      // Marks the state suspended first, so the listener is called at once and not kept.
      presenterState.setSuspended(true);
      presenterState.setOnSuspendedListener(suspendedListener);
   }

   @Override
   public void beforeTransitionFrom(TransitionType transitionType) {

   }

   @Override
   public void beforeTransitionTo(TransitionType transitionType) {

   }

   @Override
   public boolean canTransitTo(TransitionType transitionType) {
      return true;
   }

   @Override
   public boolean canTransitFrom(TransitionType transitionType) {
      return true;
   }

   public boolean isStarted() {
      return this.isStarted;
   }

   public void showNotification(String text) {
      final String message = getSafeMessage(text);
      Platform.UI.showScreenNotification(getPresenterView(), message);
   }

   public void showNotificationIfEnabled(String text) {
      if (isNotifyOn()) {
         showNotification(text);
      }
   }

   public String getSafeMessage(String text) { //TODO: move to Platform.UI?
      return AppContext.getInstance().getSafeMessage(text);
   }

   public boolean isNotifyOn() { //TODO: move to Platform.UI?
      return getAppContext().getSharedStore().isNotifyOn();
   }

   public IAppContext getAppContext() {
      // Falls back to the shared AppContext instance when the field is null.
      return this.appContext != null ? this.appContext : AppContext.getInstance();
   }

   /**
    * Sets the model directly, with no subscription and no update.
    */
   public void setTestModel(Model model) {
      this.model = model;
   }

   public void setViewScreenColor(IRegionView view) { //TODO: move to IAppContextStore?
      Integer screenColor = getScreenColor();
      if (screenColor != null) {
         // The OR sets the alpha byte to fully opaque; for example 0x00336699 becomes 0xFF336699.
         int scrColor = screenColor | 0xFF000000;
         view.setBackgroundColor(scrColor);
      }
   }

   public Integer getScreenColor() { //TODO: move to IAppContextStore?
      Integer color = appContext.getSharedStore().getScreenColor();
      if (color == null) {
         // A missing colour in the shared store defaults to opaque black.
         color = 0xFF000000;
      }
      return color;
   }

   public ScaleTransform getModelScale() {
      Model model = getModel();
      // With no model, the default scale of ModelElement is used.
      return model != null ? model.getModelScale() : ModelElement.defaultModelScale;
   }

   @Override
   public void waitBeforeStart(Runnable onBeforeStart) {
      // The base runs the callback at once on the calling thread; subclasses may delay it.
      onBeforeStart.run();
   }
}
