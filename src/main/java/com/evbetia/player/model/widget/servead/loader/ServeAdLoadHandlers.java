/*
 * Drives an ad loader's fetch and prefetch through the update manager. The scheduled task starts
 * the loader's fetch element under the loader's updateSync lock and stamps the fetch start time.
 * The shared HTTP base names the cache under the loader's prefix. It sends failures and warnings,
 * with any HTTP result message appended, both to its own dispatch and to the player while the
 * player is on its first load. The prefetch handler passes a successful body to
 * onPrefetchComplete. The fetch handler passes each download to onFetchComplete and turns failure
 * text into the loader's skip reason.
 */
package com.evbetia.player.model.widget.servead.loader;

import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpResultException;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.IThreadManager;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.UpdateThreadManager;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Objects;

public class ServeAdLoadHandlers {

	public static class ServeAdScheduledFetchTask extends UpdateThreadManager.PriorityTask {
		/**
		 * Set by scheduleIn and cleared only after run has started a fetch, so at most one run is
		 * queued at a time; if the loader is terminated, run leaves it set and later scheduleIn
		 * calls do nothing.
		 */
		private boolean isScheduled;
		ServeAdLoader loader;
		final ObjectLogger logger;

		public ServeAdScheduledFetchTask(ServeAdLoader loader) {
			super(1);
			this.loader=loader;
			logger=new ObjectLogger(loader.getAppContext().getLogger(),this);
		}

		@Override
		public void run() {
			synchronized (loader.updateSync) {
				if (!loader.isTerminated()) {
					if (logger.isLogTrace())
						logger.trace("scheduled fetch invoking runUpdate");
					// Stamped before runUpdate so getFetchElapsed counts from the start of this
					// fetch, which popCurrentAd uses to space fetches 10 s apart.
					loader.fetchElapsedTime= TimeProvider.elapsedRealtime();
					loader.fetch.runUpdate();
					isScheduled=false;
				}
			}
		}

		/**
		 * Does nothing while a run is pending, so repeated pops cannot stack fetches; ms is the
		 * delay handed to the update manager.
		 */
		public void scheduleIn(int ms) {
			synchronized (loader.updateSync) {
				if (!isScheduled) {
					IThreadManager tm = loader.getAppContext().getUpdateManager();
					tm.scheduleUpdate(this, ms);
					isScheduled=true;
				}
			}
		}

		public boolean isScheduled() {
			synchronized (loader.updateSync) {
				return isScheduled;
			}
		}

		/**
		 * Removes the pending run from the update manager; ServeAdLoader.terminate calls this
		 * after terminating the loader itself.
		 */
		public void terminate() {
			loader.getAppContext().getUpdateManager().cancel(this, true);
		}
	}

	public static abstract class ServeAdHttpHandler extends HttpUpdateHandler<InternalElement> {
		final ServeAdLoader loader;
		public ServeAdHttpHandler(ServeAdLoader loader, InternalElement container, CharSequence source, String cacheSuffix) {
			// Cache name is the loader prefix "serveAd/" plus the name derived from the source
			// plus '.' and the suffix, e.g. "serveAd/<name>.fetch" for the fetch handler.
			super(container,source, loader.cachePrefix + HttpBinaryUpdateHandler.createCacheName(source.toString()) + '.' + cacheSuffix);
			this.loader=Objects.requireNonNull(loader);
		}

		// appends the HTTP result message if a cause is an HttpResultException
		public String formatErrorMessage(String message, Throwable errorDetail) {
			// Each step tests the cause of the current link, so errorDetail itself is never
			// matched and the first HttpResultException found wins; "load failed" with a wrapped
			// HttpResultException becomes "load failed " followed by that exception's message.
			for (Throwable ex=errorDetail; ex!=null; ex=ex.getCause()) {
				if (ex.getCause() instanceof HttpResultException) {
					HttpResultException httpException = (HttpResultException) ex.getCause();
					String text = message + " " + httpException.getMessage();
					return text;
				}
			}
			return message;
		}

		@Override
		public void dispatchFailure(String message, Throwable errorDetail) {
			// The same formatted text goes to the inherited dispatch and, on first load, to the
			// player.
			String html=formatErrorMessage(message,errorDetail);
			super.dispatchFailure(html,errorDetail);
			dispatchScreenWarning(html,errorDetail);
		}

        @Override
        public void dispatchWarning(String message, Throwable error) {
	        String html=formatErrorMessage(message,error);
	        super.dispatchWarning(html,error);
	        dispatchScreenWarning(html,error);
        }

		public void dispatchScreenWarning(String message, Throwable error) {
			// Errors surface on the player only during its first load and while this handler is
			// live; later ones stay on the handler.
			if (loader.player.isFirstLoad() && !isTerminated()) {
				loader.player.dispatchWarning(message,error);
			}
		}
	}

	public static class ServeAdPrefetchHandler extends ServeAdHttpHandler {
		public ServeAdPrefetchHandler(ServeAdLoader loader, InternalElement container, CharSequence source, String cacheSuffix) {
			super(loader, container, source, cacheSuffix);
		}

		@Override
		public void onLoadSuccess(String rawContent) throws UpdateException {
			// Parsing happens in the loader, and its UpdateException propagates to the update
			// machinery.
			loader.onPrefetchComplete(rawContent);
		}

		@Override
		public synchronized void terminate() {
			super.terminate();
		}
	}

	public static class ServeAdFetchHandler extends ServeAdHttpHandler {
		public ServeAdFetchHandler(ServeAdLoader loader, InternalElement container, CharSequence source, String cacheSuffix) {
			super(loader, container, source, cacheSuffix);
		}

		@Override
		public synchronized void deactivateUpdate() {
			super.deactivateUpdate();
		}

		@Override
		public void onLoadSuccess(String content) throws UpdateException {
            // parsing is done in onDownloadSuccess
		}

		@Override
		public boolean onDownloadSuccess(String response) {
			// The loader consumes the raw response before the inherited handling, whose result is
			// returned unchanged.
			loader.onFetchComplete(response);
			return super.onDownloadSuccess(response);
		}

		@Override
		public void dispatchFailure(String message, Throwable errorDetail) {
			super.dispatchFailure(message,errorDetail);
			// Read after the inherited dispatch so the error text it leaves is forwarded; the
			// loader stores it only when no complete ad is held.
			String skipReason=getErrorText();
			loader.setSkipReason(skipReason);
		}
	}	

}
