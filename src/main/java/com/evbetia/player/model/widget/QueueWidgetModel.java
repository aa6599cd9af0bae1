/*
 * Text widget that shows a queue's currently served number. On first init it installs an HTTP
 * binary update handler that polls a queue-status URL built from the app's queue server and
 * queueKey, and caches responses under a name derived from that key. After each successful load
 * the handler calls updateText. updateText reads the cached JSON under the cache's read lock,
 * takes current_max_in_serving, and dispatches UPDATE_CONTENT only when that number changed. The
 * number is read and written through synchronized accessors.
 */
package com.evbetia.player.model.widget;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.UpdateException;

import org.apache.commons.lang3.ObjectUtils;

public class QueueWidgetModel extends TextWidgetModel {
    @Expose
    public String queueName;

    @Expose
    public String queueKey;

    private Gson queueGson;
    /**
     * Starts at 0, so "0" is displayed until the first response is parsed.
     */
    private int currentQueueNumber;

    /**
     * Set in init together with the handler. loadCurrentQueueNumber reads the cache under this
     * name.
     */
    String cacheName = null;

    public QueueWidgetModel()
    {
        this.currentQueueNumber= 0;
    }

    public synchronized int getCurrentQueueNumber() {
        return currentQueueNumber;
    }

    /**
     * Returns true only for a new value, e.g. 5 then 5 gives false and 5 then 6 gives true. The
     * caller uses this result to decide whether to dispatch.
     */
    public synchronized boolean setCurrentQueueNumber(int currentQueueNumber) {
        if(ObjectUtils.equals(this.currentQueueNumber, currentQueueNumber))
            return false;
        this.currentQueueNumber = currentQueueNumber;
        return true;
    }

    @Override
    public void init(int order) {
        queueGson = new Gson();
        // A handler that already exists is kept, so repeated init does not create a second poller.
        if( getUpdateHandler() == null ) {
            cacheName = "queue." + HttpBinaryUpdateHandler.createCacheName(queueKey);
            HttpBinaryUpdateHandler<TextWidgetModel> queueHandler = new HttpBinaryUpdateHandler<>(this, getQueueStatusUrl(), cacheName, true, null);
            setUpdateHandler(queueHandler);
            // The poll interval comes from app configuration in milliseconds and is narrowed to
            // int.
            this.setUpdateInterval(this.getReloadIntervalMs());
            // Retries are disabled; a failed poll waits for the next interval.
            queueHandler.setRetryDownloadsEnabled(false);
            queueHandler.setOnLoadSuccessHandler(new QueueUpdatehandler());
        }
        // The base init runs after the handler has been installed.
        super.init(order);
    }

    private int getReloadIntervalMs() {
        return (int)AppContext.getInstance().getQueueUpdateIntervalMs();
    }

    private String getQueueStatusUrl() {
        return AppContext.getInstance().getQueueServerUrl() + "/momento/queueStatus/queuekey/"+this.queueKey;
    }

    @Override
    public String getText(){
        return ""+this.getCurrentQueueNumber();
    }
    @Override
    public String getFormattedText(){
        return this.getText();
    }
    @Override
    public void updateText() {
        // Update type UPDATE_CONTENT goes out only when the number differs from the last one.
        int newCurrentQueueNumber = loadCurrentQueueNumber();
        if(this.setCurrentQueueNumber(newCurrentQueueNumber))
        {
            this.dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        }
        else
        {
            if(isLogDebug())
                logDebug("queue '"+getQueueStatusUrl()+"' not changed");
        }
    }
    private int loadCurrentQueueNumber() {
        // The read lock is released in finally, even when reading or parsing throws.
        AppContext.getInstance().getCacheManager().lockRead(cacheName);
        try {
            String cachedResponse = AppContext.getInstance().getCacheManager().getCachedString( cacheName );
            return parseQueueStatus( cachedResponse );

        } catch (Throwable ex) {
            logError("error parsing rss", ex);
            dispatchFailure("error parsing rss", ex);
            return 0;
        } finally {
            AppContext.getInstance().getCacheManager().unlockRead(cacheName);
        }
    }


    private int parseQueueStatus(String cachedResponse) {
        // Gson returns null for null input, so a missing cache entry fails on the next line and is
        // handled by the caller.
        QueueStatusData statusData = queueGson.fromJson(cachedResponse, QueueStatusData.class);
        return statusData.currentQueueStatus;
    }

    public static class QueueUpdatehandler implements HttpBinaryUpdateHandler.IOnLoadSuccessHandler<TextWidgetModel> {
        @Override
        public void onLoadSuccess(HttpBinaryUpdateHandler<TextWidgetModel> binaryHandler, boolean isFromCache, boolean isFromCacheAfterFail) throws UpdateException {
            // Runs on every successful load, whether the data came fresh or from the cache.
            binaryHandler.getModel().updateText();
        }
    }


    public static class QueueStatusData {
        @SerializedName("current_max_in_serving")
        public int currentQueueStatus;

        private QueueStatusData() {}
    }
}
