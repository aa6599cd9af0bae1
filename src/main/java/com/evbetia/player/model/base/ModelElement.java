/*
 * Base for model elements that hand loading, error text, listeners and update scheduling to a
 * replaceable update handler. Queries fall back to fixed defaults when no handler is set, while
 * setters and dispatch calls go through getSetterHandler, which creates a NotifyUpdateHandler on
 * demand so they are never dropped. Termination and access flags are also kept locally, so a
 * handler attached later is brought into the same state. init marks the element as ready for
 * download status reporting and sets its order.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.ScaleTransform;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class ModelElement<Model extends ModelElement<? extends Model>>
	extends Loggable
	implements Cloneable, IUpdateHandler<Model> {

	public static ScaleTransform defaultModelScale = new ScaleTransform.UniformScaleTransform(1.0f);
	
	/**
	 * Volatile so the lock-free getters see a handler swapped in by setUpdateHandler or
	 * getSetterHandler on another thread.
	 */
	private volatile IUpdateHandler<Model> updateHandler;

	/**
	 * Read under the object lock in isTerminated and written in the synchronized terminate;
	 * setUpdateHandler replays it onto a new handler.
	 */
	private boolean isTerminated = false;
	
	/**
	 * Set at the very start of terminate, before the handler is shut down, so isTerminating is
	 * already true while termination is still running.
	 */
	private AtomicBoolean isTerminating = new AtomicBoolean(false);   

	private volatile boolean isInitialized = false;

	/**
	 * Keeps this value until init, preload or setOrder assigns one.
	 */
	private volatile int order = 0x3fffffff;

	protected volatile boolean isLoadingChildrenFinished = false;

	/**
	 * Remembered by markAccessed so that a handler installed later also receives markAccessed.
	 */
	boolean isAccessed = false;
	
	protected  final IAppContext appContext;

	public ModelElement() {
		this.appContext = AppContext.getInstance();
	}

	public ModelElement(IAppContext appContext) {
		this.appContext = appContext;
	}

	public void setNotifyUpdateHandler() {
		setUpdateHandler(new NotifyUpdateHandler<>((Model) this));
	}

	/**
	 * Hands state over before the new handler becomes visible: error and info text are copied only
	 * when the new handler has none, listeners are carried over, and the accessed and terminated
	 * flags are replayed. The old handler is terminated only after the field points at the new
	 * one. Passing the current handler does nothing; passing null clears the field and terminates
	 * the old handler.
	 */
	public void setUpdateHandler(IUpdateHandler<Model> newHandler) {
		IUpdateHandler<Model> oldHandler = getUpdateHandler();
		if (newHandler != oldHandler) {
			if (newHandler != null && oldHandler != null) {
				if (oldHandler.hasError() && !newHandler.hasError()) {
					newHandler.setErrorText(oldHandler.getErrorText());
				}
				if (oldHandler.hasInfo() && !newHandler.hasInfo()) {
					newHandler.setInfoText(oldHandler.getInfoText());
				}
				newHandler.addModelListeners(oldHandler.cloneModelListeners());
			}
			if (newHandler != null) {
				if (isAccessed) {
					newHandler.markAccessed();
				}
				if (isTerminated) {
					newHandler.terminate();
				}
			}
			updateHandler = newHandler;
			if (oldHandler != null) {
				oldHandler.terminate();
			}
		}

	}

	public IUpdateHandler<Model> getUpdateHandler() {
		return updateHandler;
	}
	
	@Override
	public String toString() {
		// With view tracing enabled every field is dumped through reflection; otherwise the output
		// adds only the display name.
		if (AppContext.logger().isViewTraceEnabled()) {
			return ToStringBuilder.reflectionToString(this);
		}
		return super.toString() + "[" + getDisplayName() + "]";
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * No handler means nothing is loading, so the element counts as complete.
	 */
	public boolean isLoadComplete() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.isLoadComplete() : true ;
	}
	
	/**
	 * Elements without a handler are reported as loaded; uninitialized elements are left out of
	 * the snapshot rather than counted as pending.
	 */
	public static void  addDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot, String key, ModelElement<?> model) {
		if (model.isInitialized()) {
			downloadStatusSnapshot.add(key, model.getUpdateHandler() == null || model.isLoadComplete());
		} else {
			model.logDebug("skip addDownloadStatus - model not initialized yet");
		}
	}

	@Override
	public void resetFailedDownloads() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.resetFailedDownloads();
		}
	}

	@Override
	public boolean retryFailedDownloads() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.retryFailedDownloads() : false ;
	}

	@Override
	public boolean isCompletelyLoaded() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.isCompletelyLoaded() : true ;
	}

	@Override
	public long getLoadProgress() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getLoadProgress() : -1 ;
	}

	@Override
	public String getLoadPostProcessLabel() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getLoadPostProcessLabel() : null ;
	}

	/**
	 * Delegates to getDataSize, so both report the handler's load size, or -1 when there is no
	 * handler.
	 */
	@Override
	public long getLoadSize() {
		return getDataSize();
	}

	public long getDataSize() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getLoadSize() : -1 ;
	}

	@Override
	public String getErrorText() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getErrorText() : "";
	}

	@Override
	public boolean hasError() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.hasError() : false;
	}

	@Override
	public String getInfoText() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getInfoText() : "";
	}

	@Override
	public boolean hasInfo() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.hasInfo() : false;
	}

	@Override
	public synchronized void terminate() {
		isTerminating.set(true);
		if (updateHandler != null) {
			updateHandler.terminate();
		}
		this.isTerminated = true;
	}

	public boolean isTerminating() {
		return isTerminating.get();
	}

	public void close() {
		terminate();
	}
	
	public void activateUpdate() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.activateUpdate();
		}
	}

	public void activateUpdateIfExpired() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.activateUpdateIfExpired();
		}
	}
	
	public void deactivateUpdate() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.deactivateUpdate();
		}
	}
	
	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * Only init sets isInitialized, which addDownloadStatus requires; preload updates the order
	 * alone.
	 */
	public void init(int order) {
		// Guarded so the message string is only built when debug logging is enabled for this
		// element.
		if (isLogDebug()) logDebug("init(" + order + ") " + getDisplayName());
		this.isInitialized = true;
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void runUpdate() {
		IUpdateHandler<?> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.runUpdate(); 
		}
	}

	public void preload(int order) {
		if (isLogDebug()) logDebug("preload(" + order + ") " + getDisplayName());
		this.order = order;
	}

	@Override
	public void addModelListener(IModelListener<Model> listener) {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.addModelListener(listener);
		}
	}

	@Override
	public void removeModelListener(IModelListener<Model> listener) {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.removeModelListener(listener);
		}
	}

	@Override
	public List<IModelListener<Model>> cloneModelListeners() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			return updateHandler.cloneModelListeners();
		}
		return Collections.emptyList();
	}

	@Override
	public void addModelListeners(List<IModelListener<Model>> listeners) {
		getSetterHandler().addModelListeners(listeners);
	}

	// returns the current handler, creating a notification handler when none is set
	public synchronized IUpdateHandler<Model> getSetterHandler() {
		if (updateHandler != null) {
			return updateHandler;
		}
		// The display name is added to the warning only when debug logging is on.
		if (!isLogDebug()) {
			logWarning("no handler is set, creating notification handler");
		} else {
			logWarning("no handler is set, creating notification handler " + getDisplayName());
		}
		// Assigned directly rather than through setUpdateHandler, because there is no old handler
		// whose text or listeners could be carried over.
		this.updateHandler = new NotifyUpdateHandler<>((Model) this);
		return updateHandler;
	}

	@Override
	public synchronized void setErrorText(String errorText) {
		getSetterHandler().setErrorText(errorText);
	}

	@Override
	public synchronized void setInfoText(String message) {
		getSetterHandler().setInfoText(message);
	}

	@Override
	public synchronized boolean isUpdateActive() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.isUpdateActive() : false;
	}

	@Override
	public boolean isTerminated() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			return updateHandler.isTerminated();
		}
		synchronized(this) {
			return isTerminated;
		}
	}

	@Override
	public int getUpdateInterval() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		return updateHandler != null ? updateHandler.getUpdateInterval() : -1;
	}

	@Override
	public void setUpdateInterval(int updateInterval) {
		getSetterHandler().setUpdateInterval(updateInterval);
	}

	@Override
	public void restartUpdateInterval(int updateInterval) {
		getSetterHandler().restartUpdateInterval(updateInterval);
	}

	@Override
	public void dispatchUpdate(int updateId, Runnable updater) {
		getSetterHandler().dispatchUpdate(updateId, updater);
	}

	@Override
	public void dispatchUpdate(int updateId) {
		getSetterHandler().dispatchUpdate(updateId);
	}

	@Override
	public void dispatchWarning(String message, Throwable error) {
		getSetterHandler().dispatchWarning(message, error);
	}

	@Override
	public void dispatchFailure(String message, Throwable error) {
		getSetterHandler().dispatchFailure(message, error);
	}

	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo, Runnable updater) {
		getSetterHandler().dispatchUpdate(updateInfo, updater);
	}

	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo) {
		getSetterHandler().dispatchUpdate(updateInfo);
	}

	@Override
	public void dispatchNotification(String message) {
		getSetterHandler().dispatchNotification(message);
	}
	
	public void dispatchNotificationIfEnabled(String message) {
		// Without an app context the message is always dispatched; otherwise the shared store's
		// notify flag decides.
		if (appContext == null || isNotifyOn()) {
			dispatchNotification(message);
		}
	}
	
	public boolean isNotifyOn() {
		return getAppContext().getSharedStore().isNotifyOn();
	}
	

	public IAppContext getAppContext() {
		// Falls back to the global instance because the constructor that takes a context may have
		// stored null.
		return appContext != null ? appContext : AppContext.getInstance();
	}

	public String getDisplayName() {
		// Removes every occurrence of Widget, Model or Item from the simple class name, so
		// "VideoModelItem" becomes "Video" and "ImageWidget" becomes "Image".
		return getClass().getSimpleName().replaceAll("(Widget|Model|Item)", "");
	}

	public boolean isLoadingElementsFinished() {
		// Errors count as finished too, so an element stuck with an error is not reported as still
		// loading.
		return isLoadComplete() || hasError();
	}

	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		// Only elements with a handler are listed, matching isLoadComplete treating elements
		// without a handler as complete.
		if (getUpdateHandler() != null) {
			loadingList.add(new ModelLoadInfo(this));
		}
	}

	@Override
	public synchronized void markAccessed() {
		IUpdateHandler<Model> updateHandler = getUpdateHandler();
		if (updateHandler != null) {
			updateHandler.markAccessed();
		}
		isAccessed = true;
	}


	/**
	 * Does nothing here, leaving the snapshot unchanged for elements without their own status.
	 */
	public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
		
	}


	public ScaleTransform getModelScale() {
		return defaultModelScale;
	}

}
