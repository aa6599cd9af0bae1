package com.evbetia.player.model.update;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

import java.util.List;

public interface IUpdateHandler<Model extends ModelElement<?>> {

    void markAccessed();

    void addModelListener( IModelListener<Model> listener );
    void addModelListeners( List<IModelListener<Model>> listeners );
    List<IModelListener<Model>> cloneModelListeners();
    void removeModelListener( IModelListener<Model> listener );

    boolean isUpdateActive();

    /**
     * @return True, if any download failed since last explicit {@link #resetFailedDownloads()} call
     */
    boolean retryFailedDownloads();
    void resetFailedDownloads();

    /** @return True, if all items are completely loaded. */
    boolean isCompletelyLoaded();
    boolean isLoadComplete();

    void setUpdateInterval( int updateInterval );
    int getUpdateInterval();

    void activateUpdate();

    void activateUpdateIfExpired();

    void deactivateUpdate();

    /** @return True, if an error during the update occurred. */
    boolean hasError();

    /** @return Error text or null. */
    String getErrorText();
    void setErrorText(String errorText );

    String getInfoText();
    void setInfoText(String message);

    boolean hasInfo();

    void restartUpdateInterval(int updateInterval);

    void runUpdate();

    void dispatchFailure(String text, Throwable exception );
    void dispatchNotification(String text);
    void dispatchWarning( String text, Throwable exception );

    void dispatchUpdate(int updateState);

    /** Dispatch the given event and run the callback */
    void dispatchUpdate(int updateState, Runnable callback);

    void dispatchUpdate(ModelUpdateInfo<Model> updateInfo);

    /** Dispatch the given event and run the callback */
    void dispatchUpdate( ModelUpdateInfo<Model> updateInfo, Runnable callback);


    /** @return The download progress in bytes. */
    long getLoadProgress();

    /** @return The total download size in bytes. */
    long getLoadSize();

    /** @return Label to inform the user, that a time intensive post-processing is in progress after download was finished. */
    String getLoadPostProcessLabel();

    /** Interrupt any update activities */
    void terminate();

    /** @return True, if this handler was terminated already. */
    boolean isTerminated();

    /**
     * Manage retry of failed downloads in children who are of the same type as the parent.
     */
    static class ListDownloadRetry {
        /**
         * Three states: null means the children have not been asked since the last reset, true
         * means some child failed, and false means none failed.
         */
        private volatile Boolean hasFailedDownloads = null;
        protected volatile boolean isLoadChildrenComplete = false;

        /**
         * Clears the cached answer and every child's own state, so the next retry call asks all
         * children again.
         */
        public void resetFailedDownloads(Iterable<? extends IUpdateHandler<?>> childList) {
            hasFailedDownloads = null;
            if(childList != null) {
                for(IUpdateHandler<?> uh : childList) {
                    uh.resetFailedDownloads();
                }
            }
        }

        public boolean retryFailedDownloads(Iterable<? extends IUpdateHandler<?>> childList) {

            // Only a false result is cached. Null or true polls the children again, so failed
            // children keep being retried until none report failure.
            if(hasFailedDownloads == null || hasFailedDownloads == true) {
                boolean hasFailed = false;
                if(childList != null) {
                    for(IUpdateHandler<?> uh : childList) {
                        // The retry call sits left of ||, so every child gets its retry even after
                        // an earlier child has already reported a failure.
                        hasFailed = uh.retryFailedDownloads() || hasFailed;
                    }
                }

                hasFailedDownloads = hasFailed;
            }
            return hasFailedDownloads.booleanValue();
        }

        public boolean isLoadChildrenComplete(Iterable<? extends IUpdateHandler<?>> childList) {
            // Completion is sticky: once true, children are no longer checked and nothing here
            // clears it. A null child list counts as complete.
            if(!isLoadChildrenComplete) {
                boolean isComplete = true;
                if(childList != null) {
                    for(IUpdateHandler<?> uh : childList) {
                        if(!uh.isCompletelyLoaded()) {
                            isComplete = false;
                            break;
                        }
                    }
                }

                isLoadChildrenComplete = isComplete;
            }
            return isLoadChildrenComplete;
        }
    }
}
