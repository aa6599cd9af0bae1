package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.Cleanable;
import com.evbetia.player.util.ObservableLatch;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public abstract class UpdateHandlerBase<Model extends ModelElement<?>> extends Loggable implements IUpdateHandler<Model> {

	/**
	 * Guarded by its own lock. Dispatch iterates over a copy, so listeners may add or remove
	 * themselves meanwhile.
	 */
	private final List<IModelListener<Model>> modelListeners = new ArrayList<IModelListener<Model>>();

	/**
	 * The model we are loading too. May be null in case model has been disposed
	 */
	private Model model;

	/**
	 * The cache name
	 */
	private final String cacheName;

	/**
	 * Error text
	 */
	protected String errorText = null;
	protected String infoText = null;

	/**
	 * Flag: does this load handler update things (but may be more)
	 */
	private boolean isUpdateActive = false; // for a new handler updates are not enabled at once

	/**
	 * Latch when terminated
	 */
	private ObservableLatch.ObservableLatchDispatcher terminateSignal = ObservableLatch.create();

	/**
	 * Flag: set before of terminateSignal, not unset
	 */
	private boolean isTerminating = false;

	/**
	 * The update interval in milliseconds. negative if we are off, zero means update ASAP. 10Minutes = 60x10x1000 = 600000
	 */
	private volatile int updateInterval = -1;

	/**
	 * Flag: load is completed
	 */
	protected boolean isLoadComplete = false;

	/**
	 * Flag: download failed
	 */
	protected volatile Boolean isDownloadFailed = null;
	/**
	 * Allow switching off retry failed downloads when we are displaying only web resources or resources not in the cache at all
	 */
	private boolean retryFailedDownloadsEnabled = true;

	/**
	 * Flag: we are in update
	 */
	protected AtomicBoolean isInUpdate = new AtomicBoolean();

	/**
	 * Flag: dispatching events is enabled
	 */
	private boolean isDispatchUpdateEnabled = true;

	/**
	 * Flag: dispatching progress is enabled
	 */
	protected volatile boolean isDispatchProgressEnabled = true;

	/**
	 * Flag: we don't have to try too hard to solve problems
	 */
	boolean isOfflineIfCacheAvailable = false;

	/**
	 * flag: when this handler is deactivated should running update be interrupted *
	 */
	private boolean interruptOnDeactivate = true;

	/**
	 * We are not modified since this time if this value is not zero
	 */
	private long notModifiedSince;

	private volatile long loadSize = -1;

	private volatile long loadProgress = -1;
	private volatile String loadPostProcessLabel;

	/**
	 * Timed recurrent update task
	 */
	UpdateTask recurrentUpdateTask;

	/**
	 * One time and force update task (even if recurrent update is off)
	 */
	UpdateTask singleUpdateTask;

	public UpdateHandlerBase(Model model, String cacheName) {
		super();
		this.model = model;
		this.cacheName = cacheName;
	}

	/**
	 * The associated model data/config element
	 */
	public Model getModel() {
		return model;
	}

	/**
	 * Completely loaded
	 */
	@Override
	public synchronized boolean isLoadComplete() {
		return isLoadComplete;
	}

	/**
	 * Set complete post processing flag
	 */
	public synchronized void setLoadComplete(boolean isLoadComplete) {
		this.isLoadComplete = isLoadComplete;
	}

	/**
	 * Reset any failed download error
	 */
	@Override
	public synchronized void resetFailedDownloads() {
		// A failure together with an error text makes the load incomplete again. null means no
		// known download outcome.
		if (isDownloadFailed != null && isDownloadFailed && hasError()) {
			// failed load: mark as incomplete and clear the error
			isLoadComplete = false;
			setErrorText(null);
		}
		isDownloadFailed = null;
	}

	/**
	 * Update failed downloads status
	 */
	public synchronized void setDownloadFailed(boolean isFailed) {
		this.isDownloadFailed = isFailed;
	}

	/**
	 * Retry failed downloads
	 * 
	 * @return true if a failed download was there and its retry was started
	 */
	@Override
	public boolean retryFailedDownloads() {
		synchronized (this) {
			// Returns false when retry is disabled or no failure is recorded. runUpdate is started
			// while this lock is still held.
			if (retryFailedDownloadsEnabled && isDownloadFailed != null && isDownloadFailed) {
				synchronized (this) {
					if (hasError()) {
						setLoadProgress(-1);
						setErrorText(null);
					}
					isDownloadFailed = null;
				}
				runUpdate();
				return true;
			}
			return false;
		}
	}

	public void setRetryDownloadsEnabled(boolean isEnabled) {
		this.retryFailedDownloadsEnabled = isEnabled;
	}

	public boolean isRetryDownloadsEnabled() {
		return retryFailedDownloadsEnabled;
	}

	/**
	 * Coompletely loaded
	 */
	@Override
	public boolean isCompletelyLoaded() {
		return isLoadComplete();
	}

	/**
	 * hasError error text
	 */
	@Override
	public synchronized boolean hasError() {
		return errorText != null;
	}

	/**
	 * Get error text
	 */
	@Override
	public synchronized String getErrorText() {
		return errorText != null ? errorText : "";
	}

	/**
	 * Set error text
	 */
	@Override
	public synchronized void setErrorText(String errorText) {
		// Empty strings are stored as null, so hasError is false for "".
		this.errorText = !StringUtils.isEmpty(errorText) ? errorText : null;
	}

	/**
	 * Is dispatching progress enabled?
	 */
	public boolean isDispatchProgressEnabled() {
		return isDispatchProgressEnabled;
	}

	/**
	 * Are we dispatching progress status?
	 */
	public void setDispatchProgressEnabled(boolean isDispatchEnabled) {
		this.isDispatchProgressEnabled = isDispatchEnabled;
	}

	/**
	 * hasError info text
	 */
	@Override
	public synchronized boolean hasInfo() {
		return infoText != null;
	}

	/**
	 * Get info text, but still not an error
	 */
	@Override
	public synchronized String getInfoText() {
		return infoText != null ? infoText : "";
	}

	/**
	 * Set info text but still no error
	 */
	@Override
	public synchronized void setInfoText(String statusText) {
		// Empty strings are stored as null, like the error text.
		this.infoText = !StringUtils.isEmpty(statusText) ? statusText : null;
	}

	/**
	 * Having active updates
	 */
	@Override
	public synchronized boolean isUpdateActive() {
		return isUpdateActive;
	}

	/**
	 * Terminate preliminary signal
	 */
	@Override
	public synchronized boolean isTerminated() {
		return terminateSignal.isSet();
	}

	/**
	 * Get terminate signal
	 */
	public ObservableLatch getTerminateSignal() {
		return terminateSignal;
	}

	/**
	 * Are we in process of terminating
	 */
	public synchronized boolean isTerminating() {
		return isTerminating;
	}

	/**
	 * Update load handle activity
	 */
	public synchronized void setUpdateActive(boolean isActive) {
		this.isUpdateActive = isActive;
	}

	/**
	 * Terminate
	 */
	@Override
	public synchronized void terminate() {
		// Set first so that dispatchFailure and dispatchWarning stop changing texts during
		// shutdown. The signal is set last, so isTerminated turns true only after the tasks are
		// cancelled.
		this.isTerminating = true;
		// no more updates from now on
		deactivateUpdate(true);
		cancelSingleUpdateTasks(); // one-time updates should not take place anymore
		terminateSignal.set();
	}

	/**
	 * We are not modified since this time (e.g. http If not modified since)
	 */
	public void setNotModifiedSince(long millis) {
		this.notModifiedSince = millis;
	}

	/**
	 * Get not modified since flag
	 */
	public long getNotModifiedSince() {
		return notModifiedSince;
	}

	/**
	 * Update interval in millis (0 = on startup only)
	 */
	@Override
	public int getUpdateInterval() {
		return updateInterval;
	}

	/**
	 * update interval in millis (0 = on start only)
	 */
	@Override
	public void setUpdateInterval(int interval) {
		this.updateInterval = interval;
	}

	/**
	 * Update interval in millis (0 = on start only), restart if necessary if update is active
	 */
	@Override
	public void restartUpdateInterval(int interval) {
		boolean isRunning = isUpdateActive();

		// set new interval
		setUpdateInterval(interval);

		// launch new timer with new interval
		deactivateUpdate(true); // cancel current update timers
		if (isRunning && interval > 0) {
			activateUpdate(); // restart update
		}
	}

	@Override
	public long getLoadSize() {
		return loadSize;
	}

	public void setLoadSize(long loadSize) {
		this.loadSize = loadSize;
	}

	@Override
	public long getLoadProgress() {
		return loadProgress;
	}

	public void setLoadProgress(long loadProgress) {
		this.loadProgress = loadProgress;
	}

	@Override
	public String getLoadPostProcessLabel() {
		return loadPostProcessLabel;
	}

	public void setLoadPostProcessLabel(String loadPostProcessLabel) {
		this.loadPostProcessLabel = loadPostProcessLabel;
	}

	/**
	 * App context
	 */
	public IAppContext getAppContext() {
		// Without a model or model context, this falls back to the global instance and logs a
		// warning.
		final IAppContext appContext = getModel() != null ? getModel().getAppContext() : null;
		if (appContext != null) {
			return appContext;
		}
		AppContext.logger().warn(this, "no model or app context");
		return AppContext.getInstance();
	}

	/**
	 * Cache manager
	 */
	public IContentCacheManager getCacheManager() {
		return getAppContext().getCacheManager();
	}

	/**
	 * Activate update for load handle,
	 */
	@Override
	public synchronized void activateUpdate() {
		if (!isUpdateActive()) {
			if (isLogDebug()) {
				logDebug("activateUpdate");
			}
			setUpdateActive(true);
			// This takes the recurrent path. An existing single task makes the first delay follow
			// from the last stamp.
			startUpdate(false, true);
		}
	}

	/**
	 * Start timer if update is not active and getUpdateInteval > 0, for single runs the update is started only if last update expired, NO RECURRENT UPDATES are activated!
	 */
	@Override
	public synchronized void activateUpdateIfExpired() {
		if (!isUpdateActive()) {
			if (isLogDebug()) {
				logDebug("activateUpdateIfExpired");
			}
			setUpdateActive(true);
			// This takes the one-time path with the expiry check; no recurrent task is scheduled,
			// and the delay has no effect on this path.
			startUpdate(true, true, true, 10); // small delay
		}
	}

	/**
	 * Deactivate updates till refresh call
	 */
	@Override
	public synchronized void deactivateUpdate() {
		// Whether running tasks get interrupted follows setInterruptOnDeactivate, which is true by
		// default.
		deactivateUpdate(interruptOnDeactivate);
	}

	/**
	 * Deactivate updates helper
	 */
	private void deactivateUpdate(boolean interruptRecurrent) {
		synchronized (this) {
			if (isUpdateActive() && isLogDebug()) {
				logDebug("deactivateUpdate");
			}
			synchronized (this) {
				setUpdateActive(false);
				cancelRecurrentUpdateTasks(interruptRecurrent);
			}
		}
	}

	/**
	 * Close recurrent update tasks
	 */
	private void cancelRecurrentUpdateTasks(boolean interruptRunning) {
		cancelUpdateTask(recurrentUpdateTask, interruptRunning);
		if (interruptRunning) {
			// Dropping the task lets the next startUpdate create a fresh one. Without
			// interruption, the same task object stays and is rescheduled.
			recurrentUpdateTask = null; // disassociate form running task, so we may start new updates right now
		}
	}

	/**
	 * Close single update tasks so they are not powerful anymore
	 */
	private void cancelSingleUpdateTasks() {
		cancelUpdateTask(singleUpdateTask, true);
		singleUpdateTask = null;
	}

	/**
	 * Cancel update task
	 */
	private void cancelUpdateTask(UpdateTask updateTask, boolean interruptRunning) {
		if (updateTask != null) {
			if (interruptRunning) {
				// Clearing the weak reference makes later runs of this task find no handler and
				// return. A run already past getHandler keeps its local reference.
				updateTask.reset();
			}
			final IThreadManager threadManager = getAppContext().getUpdateManager();
			if (threadManager != null) {
				threadManager.cancel(updateTask, interruptRunning);
			}
		}
	}

	/**
	 * Async run of updates
	 */
	@Override
	public void runUpdate() {
		if (isLogDebug()) {
			logDebug("runUpdate");
		}
		startUpdate(true, true);
	}

	/**
	 * Start update
	 */
	public void startUpdate(boolean forceOneTimeOnly, boolean runNow) {
		startUpdate(forceOneTimeOnly, runNow, 10);
	}

	private void traceUpdateTask(String title, UpdateTask updateTask) {
		if (isLogTrace()) {
			logTrace(title + " " + Strings.systemToString(updateTask) + " " + updateTask + " on " + getModel().getClass().getSimpleName() + " / " + getItemInfo());
		}
	}

	/**
	 * Start update
	 */
	public void startUpdate(boolean forceOneTimeOnly, boolean runNow, int initialDelay) {
		startUpdate(forceOneTimeOnly, false, runNow, initialDelay);
	}
	private AtomicLong lastUpdateTaskRunTime = new AtomicLong();

	/**
	 * Start update - multi purpose function
	 * 
	 * @param forceOneTimeOnly
	 *        silent - update once and does nothing more
	 * @param onlyIfExpired
	 *        update only if last update is older then update interval - this situation prevents multiple updates
	 * @param runNow
	 *        run the update task now
	 * @param initialDelay
	 *        minimum delay before the first recurrent run
	 */
	public void startUpdate(boolean forceOneTimeOnly, boolean onlyIfExpired, boolean runNow, int initialDelay) {
		if (forceOneTimeOnly) {
			// setup single update tasks, is needed
			boolean runIt = false;
			synchronized (this) {
				if (singleUpdateTask == null) {
					// The model must be non-null here, since its order sets the task priority.
					singleUpdateTask = new UpdateTask(this, true, model.getOrder());
				}
			}
			traceUpdateTask("startUpdate - scheduling single update task", singleUpdateTask);

			// run single update
			long prevTime = lastUpdateTaskRunTime.getAndSet(TimeProvider.elapsedRealtime());
			// A single run goes ahead when expiry is not requested, or when the interval is
			// positive and this is the first stamp or a full interval has passed. For example,
			// with an interval of 600000, a previous stamp at 100000 and now 500000, the gap is
			// 400000, so nothing runs. The stamp is replaced even when the run is skipped. With a
			// zero or negative interval, an expiry-only request never runs.
			runIt = !onlyIfExpired
					|| updateInterval > 0 && (prevTime == 0 || lastUpdateTaskRunTime.get() - prevTime >= updateInterval); // minimum update interval passed (there was at least one another update)!
			if (runIt) {
				getAppContext().getUpdateManager().runUpdate(model.getOrder(), singleUpdateTask);
			}

		} else {
			// setup recurrent update task if needed
			boolean isSingleRun = true;
			synchronized (this) {
				if (recurrentUpdateTask == null) {
					// This is decided only when the recurrent task is created. If the task already
					// exists, isSingleRun stays true and the delay is taken from the last stamp.
					isSingleRun = singleUpdateTask != null;
					recurrentUpdateTask = new UpdateTask(this, false, model.getOrder());
				}
			}

			// run recurrent update tasks if update interval is present
			final int updateInterval = getUpdateInterval();
			if (updateInterval > 0) {
				traceUpdateTask("startUpdate - scheduling recurrent update task", recurrentUpdateTask);
				// schedule recurrent updates
				int delay = initialDelay;
				if (isSingleRun) {
					// we probably made a recent update, so we just add the update interval to last complete update
					delay = (int) Math.max(initialDelay, Math.min(updateInterval, lastUpdateTaskRunTime.get() + updateInterval - TimeProvider.elapsedRealtime()));
				}
				getAppContext().getUpdateManager().scheduleRecurrentUpdate(model.getOrder(), recurrentUpdateTask, updateInterval, delay, false);

			} else if (!isSingleRun) {
				// there was no previous run, we just start it one time only! (no interval)
				getAppContext().getUpdateManager().runUpdate(model.getOrder(), recurrentUpdateTask);
			}
		}
	}

	/**
	 * Download update configuration
	 */
	public abstract void performUpdate();

	/**
	 * Add model listener
	 */
	@Override
	public void addModelListener(IModelListener<Model> modelListener) {
		synchronized (modelListeners) {
			modelListeners.add(modelListener);
		}
	}

	/**
	 * Remove model listener
	 */
	@Override
	public void removeModelListener(IModelListener<Model> modelListener) {
		synchronized (modelListeners) {
			modelListeners.remove(modelListener);
		}
	}

	/**
	 * Clone ModelListeners
	 */
	@Override
	public List<IModelListener<Model>> cloneModelListeners() {
		synchronized (modelListeners) {
			return new ArrayList<IModelListener<Model>>(modelListeners);
		}
	}

	/**
	 * Append listeners
	 */
	@Override
	public void addModelListeners(List<IModelListener<Model>> listeners) {
		synchronized (modelListeners) {
			modelListeners.addAll(listeners);
		}
	}

	/**
	 * Inform about model update
	 */
	@Override
	public void dispatchUpdate(int status, Runnable updater) {
		dispatchUpdate(new ModelUpdateInfo<Model>(status, model), updater);
	}

	/**
	 * Inform about model update
	 */
	@Override
	public void dispatchUpdate(int status) {
		dispatchUpdate(new ModelUpdateInfo<Model>(status, model), null);
	}

	/**
	 * Inform model listener about small update progress
	 */
	public void dispatchProgress(long progress) {
		if (isDispatchProgressEnabled()) {
			ModelUpdateInfo<Model> updateInfo = new ModelUpdateInfo<Model>(ModelUpdateInfo.LOAD_PROGRESS, getModel(), progress);
			dispatchUpdate(updateInfo);
		}
	}

	/**
	 * Inform model listener about model update
	 */
	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo) {
		dispatchUpdate(updateInfo, null);
	}

	/**
	 * Inform about failed download and set error text
	 */
	@Override
	public void dispatchFailure(String message, Throwable errorDetail) {
		String errorMsg = message;
		Throwable error = errorDetail;
		if (error != null) {
			// find first nicer exception
			while (StringUtils.isEmpty(error.getMessage()) && error.getCause() != null && error.getCause() != error) {
				error = error.getCause();
			}
			if (errorMsg != null) {
				if (!StringUtils.isBlank(error.getMessage())) {
					errorMsg += " (" + error.getMessage() + ")";
				}
				// For example, SocketTimeoutException gives "msg (timeout) /SocketTimeout/". With
				// a null message only logging happens, and errorMsg stays null.
				String errClassName = error.getClass().getSimpleName().replace("Exception", "");
				if (!StringUtils.isBlank(errClassName)) {
					errorMsg += " /" + errClassName + "/";
				}
			}
			if (isLogDebug()) {
				logWarning("dispatchFailure " + message, error);
				// In debug mode the text also carries the inner throwable when it differs from the
				// one passed in.
				if (error != errorDetail) {
					errorMsg += " " + error;
				}
			}
			// Stack traces are logged only for unchecked exceptions and non-Exception throwables.
			if (!(error instanceof Exception) || error instanceof RuntimeException) {
				// unchecked or non-exception throwables: log the stack trace
				StringWriter sw = new StringWriter();
				error.printStackTrace(new PrintWriter(sw));
				logDebug(sw.toString());
			}
		} else {
			logWarning("dispatchFailure " + message);
		}

		final String errorContent = errorMsg;
		// An unchanged text is not dispatched again. getErrorText gives "" for null.
		if (!getErrorText().equals(errorContent) && !isTerminating()) {
			// The text is set now for readers on this thread, and again in the updater so UI
			// listeners see it just before they are notified.
			setErrorText(errorContent);
			setInfoText(null);
			if (isDispatchUpdateEnabled) {
				// inform in progress
				dispatchUpdate(ModelUpdateInfo.LOAD_ERROR, new Runnable() {
					@Override
					public void run() {
						setErrorText(errorContent);
						setInfoText(null); // reset otherwise info
					}
				});
			} else {
				setErrorText(errorContent);
				setInfoText(null); // reset otherwise info
			}
		}
	}

	/**
	 * Inform about a warning and set info text
	 */
	@Override
	public void dispatchWarning(String errorMsg, Throwable error) {
		// find first nicer exception
		while (error != null && StringUtils.isEmpty(error.getMessage()) && error.getCause() != null) {
			error = error.getCause();
		}
		if (error != null) {
			// A null message falls back to the throwable's toString.
			errorMsg += " (" + (error.getMessage() != null ? error.getMessage() : "" + error) + ")";
		}
		final String errorContent = errorMsg;

		logDebug("dispatchWarning " + errorContent, error);
		if (!getInfoText().equals(errorContent) && !isTerminating()) {
			if (isDispatchUpdateEnabled) {
				// inform in progress
				dispatchUpdate(ModelUpdateInfo.LOAD_WARNING, new Runnable() {
					@Override
					public void run() {
						setErrorText(null); // reset error otherwise
						setInfoText(errorContent);
					}
				});
			} else {
				setErrorText(null); // reset error otherwise
				setInfoText(errorContent);
			}
		}
	}

	/**
	 * Inform about some latest news, but nothing is wrong
	 */
	@Override
	public void dispatchNotification(final String news) {
		if (!getInfoText().equals(news)) {
			if (isDispatchUpdateEnabled) {
				// inform in progress
				dispatchUpdate(ModelUpdateInfo.NOTIFICATION, new Runnable() {
					@Override
					public void run() {
						setErrorText(null); // reset otherwise info
						setInfoText(news);
					}
				});
			} else {
				setErrorText(null); // reset otherwise info
				setInfoText(news);
			}
		}
	}

	/**
	 * Inform model listeners about update and launch optional update after all has been informed (e.g. for thread safety)
	 */
	@Override
	public void dispatchUpdate(ModelUpdateInfo<Model> updateInfo, Runnable updater) {
		// When dispatching is disabled, the updater is dropped too. Callers that need the texts
		// set them themselves.
		if (!isDispatchUpdateEnabled) {
			// not dispatching!
			return;
		}

		boolean updateOnUiThread = false;
		// dispatch Async listeners, if any update on UI
		List<IModelListener<Model>> modelListeners = copyModelListeners();
		// Plain listeners always force a UI pass. Async listeners request one through
		// onBeforeUpdate. Their exceptions are logged and do not force a pass.
		for (IModelListener<Model> listener : modelListeners) {
			if (listener instanceof IAsyncModelListener) {
				try {
					updateOnUiThread = ((IAsyncModelListener) listener).onBeforeUpdate(updateInfo) || updateOnUiThread;
				} catch (Exception ex) {
					logError("error while invoking async listeners", ex);
				}
			} else {
				updateOnUiThread = true;
			}
		}

		// Processed update, update the UI
		if (updater != null || updateOnUiThread) {
			// dispatch a UI-Thread update
			IUpdateInvoker uiInvoker = Platform.INSTANCE.createUIInvoker(new ModelUpdater<Model>(this, updateInfo, updater));
			uiInvoker.start();
		}
	}

	/**
	 * Invoke updates on UI
	 */
	public static class ModelUpdater<Model extends ModelElement<?>> implements Runnable {

		UpdateHandlerBase<Model> updateHandler;
		ModelUpdateInfo<Model> updateInfo;
		Runnable updater;

		String logName;

		/**
		 * Constructor
		 */
		public ModelUpdater(UpdateHandlerBase<Model> updateHandler, ModelUpdateInfo<Model> updateInfo, Runnable updater) {
			this.updateHandler = updateHandler;
			this.updateInfo = updateInfo;
			this.updater = updater;

			// Computed up front so that toString still works after run nulls the fields.
			this.logName = updateInfo.getSource() != null ? updateInfo.getSource().getDisplayName() : "" + updateInfo;
		}

		/**
		 * Delayed UI invocations
		 */
		@Override
		public void run() {
			try {
				if (updater != null) {
					// The updater runs first so that listeners observe the new state.
					updater.run();
				}
				// now notify listeners
				List<IModelListener<Model>> modelListeners = updateHandler.copyModelListeners();
				for (IModelListener<Model> listener : modelListeners) {
					try {
						listener.onUpdate(updateInfo);
					} catch (Exception ex) {
						updateHandler.logError("error while invoking model listener " + listener, ex);
					}
				}
				// Cleanup happens only after every listener has been notified.
				if (updater != null && updater instanceof Cleanable) {
					((Cleanable) updater).clean();
				}
			} catch (Throwable t) {
				try {
					updateHandler.setErrorText("error invoking update " + t);
					updateHandler.logError("error while invoking update  " + updateInfo, t);
				} catch (Throwable tt) {
					System.err.println(this.getClass().getName() + "error while logging exception " + tt);
				}
			}
			// IMPORTANT: NULL out all references to free as soon as possible!
			updateHandler = null;
			updateInfo = null;
			updater = null;
		}

		@Override
		public String toString() {
			return "UpdateHandler$ModelUpdater " + logName;
		}
	}

	/**
	 * Cache name for this resource
	 */
	public String getCacheName() {
		return cacheName;
	}

	/**
	 * We just try to use cache as long as it's available
	 */
	public boolean isOfflineIfCacheAvailable() {
		// Either the per-handler flag or the app-wide setting enables this.
		return isOfflineIfCacheAvailable || getAppContext().isOfflineIfCacheAvailable();
	}

	public void setOfflineIfCacheAvailable(boolean isForced) {
		this.isOfflineIfCacheAvailable = isForced;
	}

	/**
	 * Get a copy of listeners
	 */
	public List<IModelListener<Model>> copyModelListeners() {
		synchronized (modelListeners) {
			return new ArrayList<IModelListener<Model>>(modelListeners);
		}
	}

	/**
	 * Interrupt running tasks on deactivation (or not)
	 */
	public synchronized void setInterruptOnDeactivate(boolean interruptRunning) {
		this.interruptOnDeactivate = interruptRunning;
	}

	/**
	 * Offline data not supported by this resource handler, used as a error message
	 */
	public void dispatchNoOfflineDataWarning(String resourceHref) {
		if (!getAppContext().getSharedStore().isEmbedModeOn()) {
			// no data loaded yet in cache manager
			dispatchFailure(String.format("Offline mode is on, but no data downloaded to cache yet for %s (%s)", getDisplayName(), resourceHref), null);
		} else {
			// no data was imported for model in embed mode
			dispatchFailure(String.format("No embed data was imported for %s (%s)", getDisplayName(), getCacheName()), null);
		}
	}

	/**
	 * Model display name
	 */
	public String getDisplayName() {
		return getModel() != null ? getModel().getDisplayName() : "resource";
	}

	/**
	 * Item info for debuging
	 */
	public abstract String getItemInfo();

	/**
	 * Update tasks
	 */
	public static class UpdateTask extends UpdateThreadManager.PriorityTask {

		/**
		 * WEAK ref to handler working on it and if null cancel this task run
		 */
		WeakReference<UpdateHandlerBase<?>> handlerRef;

		/**
		 * Run even if the handler's update is not active
		 */
		boolean ignoreUpdateActive;

		public UpdateTask(UpdateHandlerBase<?> handler, boolean ignoreUpdateActive, int priorityOrder) {
			super(priorityOrder);
			this.handlerRef = new WeakReference<UpdateHandlerBase<?>>(handler);
			this.ignoreUpdateActive = ignoreUpdateActive;
		}

		/**
		 * Get handler
		 */
		public UpdateHandlerBase<?> getHandler() {
			// Returns null after reset or once the handler is collected.
			return handlerRef != null ? handlerRef.get() : null;
		}

		/**
		 * Perform update
		 */
		@Override
		public void run() {
			// check if we should run anything
			UpdateHandlerBase<?> handler = getHandler();
			// Skip the run if the handler has been collected or reset, if updates are inactive and
			// this task may not ignore that, or if the handler is terminated.
			if (handler == null || !(handler.isUpdateActive() || ignoreUpdateActive) || handler.isTerminated()) {
				return;
			}
			// Stamp before the work so that startUpdate's expiry check and delay use the start
			// time of the latest run.
			handler.lastUpdateTaskRunTime.set(TimeProvider.elapsedRealtime());
			// pause in order to try to lower priority for UI level updates
			// this delay allows the other threads to catch the CPU first
			try {
				// An interrupt during this pause, for example from a cancel with interrupt, ends
				// the run before performUpdate.
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				if (AppContext.logger().isDebug(this)) {
					AppContext.logger().error(this, "update task handler was interrupted");
				}
				return;
			}
			if (handler.isTerminated()) {
				return;
			}

			// perform update
			try {
				handler.performUpdate();
				// only with a complete load we require a new update without interruption
				// otherwise things are not changing
				if (handler.isDownloadFailed != null && !handler.isDownloadFailed) {
					ignoreUpdateActive = false;
				}
			} catch (Throwable ex) {
				// Any throwable also makes the task obey the active flag from now on. The error is
				// kept as error text rather than rethrown.
				ignoreUpdateActive = false;
				AppContext.logger().error(this, "unexpected update error", ex);
				handler.setErrorText("unexpected update error " + ex.getMessage());
			}
		}

		/**
		 * Clean references
		 */
		public void reset() {
			if (handlerRef != null) {
				handlerRef.clear();
			}
			handlerRef = null;
		}

		@Override
		public String toString() {
			final StringBuilder str = new StringBuilder(getClass().getSimpleName());
			str.append("{");
			final UpdateHandlerBase<?> handler = getHandler();
			if (handler != null) {
				str.append(handler.getModel().getDisplayName());
				str.append(", isActive=" + handler.isUpdateActive() + ", isTerminated=" + handler.isTerminated());
			} else {
				str.append("null");
			}
			str.append("}");
			return str.toString();
		}
	}
}
