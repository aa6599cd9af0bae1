/*
 * Shows the images and videos found in a remote file-server directory. init picks a file service
 * by protocol, builds the connection info and a cache folder, and installs FtpListUpdateHandler.
 * That handler loads the directory listing as JSON, from cache or from the server, and passes it
 * to updateItems. updateItems matches the listing against the FtpMedia children held in the
 * FtpMediaCollection: it keeps existing items by entry id, creates items for new matching files
 * and terminates items that are gone. Activation, termination, access marks and load-state queries
 * go to the collection as well as the base class, and the activation calls need init to have
 * created media first.
 */
package com.evbetia.player.model.widget.ftp;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class FtpWidgetModel extends WidgetModel<FtpWidgetModel> {

    @Expose
    public String hostId = "";
    @Expose public String userId = "";
    @Expose public String pswdId = "";
    @Expose public String dirId = "";
    /**
     * Given in seconds; init multiplies it by 1000 for each item's duration, so 10 becomes 10000
     * ms.
     */
    @Expose public Integer elementDuration = 10;  // sec
    /**
     * Given in milliseconds; getReloadIntervalMs replaces out-of-range values before this is used
     * as the update interval.
     */
    @Expose public Long refreshInterval = 3600000L; // 1 hour
    @Expose public boolean sortByName = true;
    /**
     * Glob list separated by ';' that buildPattern turns into patternRegex; a new file is added
     * only if its name matches.
     */
    @Expose public String pattern = "";
    /**
     * When null, init asks the factory for the FTP service; the value is also the first segment of
     * cacheDir.
     */
    @Expose
    public String protocol;
    /**
     * Passed inverted to each new video, and also gates the empty-list skip reason in
     * getCreativeSkipReason.
     */
    @Expose private boolean isAutoAdjustCreativeDuration = true;
    @Expose private float soundVolume = 0.9f;

    private IFtpService ftpService;
    private FtpConnectionInfo ftpConnInfo;
    String cacheDir;
    String cacheName;
    FtpMediaCollection media;
    long lastUpdateTime = 0;
    /**
     * Set once updateItems has processed a non-null listing, whether or not it changed anything.
     */
    volatile boolean isItemsLoadComplete = false;
    /**
     * Latched result of isLoadingElementsFinished; only retryFailedDownloads clears it again.
     */
    private volatile boolean isLoadingChildrenFinished = false;
    Pattern patternRegex;


    @Override
    public void init(int order) {
        FtpServiceFactory  serviceFactory = new FtpServiceFactory(appContext);
        // The service is chosen before super.init, and the update handler built below uses it.
        ftpService =  serviceFactory.getFtpService(protocol == null ? FtpServiceFactory.Companion.getFTP() : protocol);

        super.init(order);

        // The connection, cache and collection setup runs only while no update handler is
        // installed.
        if (getUpdateHandler() == null) {
            int durationInMills = elementDuration * 1000;

            ftpConnInfo = new FtpConnectionInfo(hostId, userId, pswdId, dirId, protocol);
            // Every cached file of this widget, including the listing, lives under
            // protocol/prefix/.
            cacheDir = protocol + "/" + buildCachePrefix() + "/";

            media = new FtpMediaCollection("ftp.items", cacheDir, getOrder(), durationInMills);

            // With no host, no handler is installed and patternRegex stays unset, so no listing is
            // ever loaded and updateItems never runs.
            if (StringUtils.isEmpty(hostId)) {
                setErrorText(
                    "invalid connection parameters: no server");
            }
            else {
                cacheName = cacheDir + "list.json";
                // The handler's url argument is the connection string plus ":list", and the
                // listing is cached under cacheName.
                FtpListUpdateHandler ftpListHandler = new FtpListUpdateHandler( this,
                    ftpConnInfo.toString()+":list", cacheName);
                setUpdateHandler(ftpListHandler);
                setUpdateInterval(getReloadIntervalMs());
                patternRegex = buildPattern();
            }
        }

        // Starts updating unless it is already running or the widget has been terminated.
        if (!isUpdateActive() && !isTerminated()) {
            activateUpdate();
        }
    }

    /**
     * Joins shortened ASCII forms of host, user and directory with dots, then appends the cache
     * name of the connection id. Slashes in the directory become underscores first, so the
     * directory adds no extra folder levels.
     */
    private String buildCachePrefix() {
        // cache folder name derived from the connection parameters
        return HttpBinaryUpdateHandler.createShortASCIICacheName(ftpConnInfo.host) + "."
               + HttpBinaryUpdateHandler.createShortASCIICacheName(ftpConnInfo.user) + "."
            + HttpBinaryUpdateHandler.createShortASCIICacheName(ftpConnInfo.dir.replace('/','_').replace('\\','_')) + "."
            + HttpBinaryUpdateHandler.createCacheName(ftpConnInfo.id);
    }

    /**
     * Returns true only when items were added or removed; the list handler dispatches a content
     * update on that result.
     */
    private boolean updateItems(String listJson) {
        // A terminated widget ignores late listings and reports no change.
        if (isTerminated()) return false;

        // preserve already loaded items and retry failed images
        List<WidgetModel<?>> oldImages = media.copyItems();
        Map<String, FtpMedia> prevId2FtpMedia = new HashMap<String, FtpMedia>();
        for (WidgetModel<?> widgetModel: oldImages) {
            widgetModel.markAccessed();
            FtpMedia ftpMedia = (FtpMedia) widgetModel;
            prevId2FtpMedia.put(ftpMedia.ftpEntry.id, ftpMedia);
        }

        List<FtpEntry> entries = ftpService.fromJson(listJson);

        // When sorting by name, the listing order from the service is kept as it is.
        if (!sortByName) { // sort by date
            Collections.sort(entries, FtpService.byDateComparator);
        }

        boolean hasChanges = false;
        if (entries != null) {
            List<WidgetModel<?>> ftpMediaList = new ArrayList<WidgetModel<?>>();

            for (FtpEntry entry : entries) {

                // Removing the id here is what leaves only deleted items in the map after the
                // loop.
                FtpMedia prevMedia = prevId2FtpMedia.remove(entry.id);
                FtpMedia ftpMedia = null;
                if (prevMedia != null) {
                    ftpMediaList.add(prevMedia);
                    prevMedia.markAccessed();
                    // repeat one-time attempts to download failed images
                    if (prevMedia.isLoadComplete()) {
                        prevMedia.retryFailedDownloads();
                    }
                }
                else {
                    // Only entries new to this listing are filtered, first by the name pattern and
                    // then by image or video extension.
                    if (patternRegex.matcher(entry.name).matches()) {
                        if (MediaType.isImageFileExtension(entry.ext)) {
                            ftpMedia = new FtpMedia.FtpImage(getDisplayName() + "." + entry.name, cacheDir, ftpConnInfo, entry, ftpService);
                        } else if (MediaType.isVideoFileExtension(entry.ext)) {
                            // Videos also get the widget's sound volume and the inverted
                            // auto-adjust flag.
                            ftpMedia = new FtpMedia.FtpVideo(getDisplayName() + "." + entry.name, cacheDir, ftpConnInfo, entry, ftpService, soundVolume, !isAutoAdjustCreativeDuration);
                        } else {
                            logDebug("skipping file with unsupported extension: " + entry.name);
                        }
                    }
                    else {
                        logDebug("skipping file " + entry.name + " not matching the pattern " + patternRegex.pattern());
                    }

                    // Each new item takes the widget's size, parent, root and order before init.
                    if (ftpMedia != null) {
                        hasChanges = true;
                        ftpMedia.setWidth(getWidth());
                        ftpMedia.setHeight(getHeight());
                        ftpMedia.setParent(this);
                        ftpMedia.setRoot(getRoot());

                        ftpMediaList.add(ftpMedia);
                        ftpMedia.init(getOrder());
                        ftpMedia.markAccessed();
                    }
                }
            }

            // A listing that only dropped files still counts as a change.
            if (!hasChanges) {
                hasChanges = !prevId2FtpMedia.isEmpty(); // removed items only
            }

            // Example: 5 old items, 1 deleted and 6 in the new list give 4 retained and 2 added.
            if (isLogTrace()) {
                int deleted = prevId2FtpMedia.size(); // remove rest, now they are deleted
                int oldItems = oldImages.size() - deleted;
                int newItems = ftpMediaList.size() - oldItems;

                logTrace("ftp media update: " +
                    ftpMediaList.size() + " items, " +  (hasChanges ? " modified " : " not modfied ") + " (" +
                    newItems + " added," +
                    deleted + " removed, "  +
                    oldItems + " retained)");
            }

            // all don't match will be removed (they are not in ftpMediaList list)
            for (FtpMedia removedFtpEntry : prevId2FtpMedia.values()) {
                removedFtpEntry.deactivateUpdate();
                removedFtpEntry.terminate();
            }

            // The collection gets the new list and reruns its update only when something changed.
            if (hasChanges) {
                media.setMediaItems(ftpMediaList);
                media.markAccessed();
                media.runItemsUpdate();
                isItemsLoadComplete = true;
                // clean up obsolete cache data (older than 3 hours) if any upstream changes
                IContentCacheManager cacheManager = appContext.getCacheManager();
                cacheManager.cleanCacheDir(cacheManager.getCachedFile(cacheDir), TimeProvider.currentTimeMillis() - 10800000L, false);
            }
            // Set even when nothing changed, so an unchanged first listing still counts as loaded.
            isItemsLoadComplete = true;
        }
        return hasChanges;
    }


    /**
     * Activation, expiry checks and deactivation each reach the collection first and then the base
     * class.
     */
    @Override
    public void activateUpdate() {
        media.activateUpdate();
        super.activateUpdate();
    }

    @Override
    public void activateUpdateIfExpired() {
        media.activateUpdateIfExpired();
        super.activateUpdateIfExpired();
    }

    @Override
    public void deactivateUpdate() {
        media.deactivateUpdate();
        super.deactivateUpdate();
    }



    /**
     * Zero, negative or larger-than-int intervals are reset to one hour and written back to the
     * field, so -5 yields 3600000.
     */
    private int getReloadIntervalMs() {
        if ((refreshInterval == 0) || (refreshInterval < 0) || (refreshInterval > Integer.MAX_VALUE)) {
            refreshInterval = 3600000L;
        }
        return refreshInterval.intValue();
    }

    /**
     * An error counts as finished. Otherwise the result needs the processed listing, the base
     * class and the collection all finished, and once true it stays true.
     */
    @Override
    public boolean isLoadingElementsFinished() {
        if (!isLoadingChildrenFinished) {
            if (!hasError()) {
                isLoadingChildrenFinished = isItemsLoadComplete && super.isLoadingElementsFinished() && media != null
                    && media.isLoadingElementsFinished();
            }
            else {
                isLoadingChildrenFinished = true;
            }
        }
        return isLoadingChildrenFinished;
    }

    @Override
    public void resetFailedDownloads() {
        if (media != null) {
            media.resetFailedDownloads();
        }
    }

    /**
     * The collection is asked only when the base class started no reload, and a missing collection
     * counts as a reload. A reload clears the latch so that loading state is computed again.
     */
    @Override
    public boolean retryFailedDownloads() {
        boolean isReload = super.retryFailedDownloads();
        if (!isReload) {
            isReload = media != null ? media.retryFailedDownloads() : true;
        }
        isLoadingChildrenFinished = isLoadingChildrenFinished && !isReload;
        return isReload;
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && isItemsLoadComplete && media != null
            && media.isCompletelyLoaded();
    }

    /**
     * The collection's loading elements are added only after the base class has finished its own.
     */
    @Override
    public void getLoadingElements(List<ModelLoadInfo> out) {
        super.getLoadingElements(out);

        if (super.isLoadingElementsFinished() && media != null) {
            media.getLoadingElements(out);
        }
    }

    @Override
    public String getDisplayName() {
        return "FTP";
    }

    public FtpMediaCollection getMedia() {
        return media;
    }

    /**
     * Also refreshes the access timestamp of the cached listing file.
     */
    @Override
    public void markAccessed() {
        super.markAccessed();
        if (cacheName != null) {
            AppContext.getInstance().getCacheManager().setAccessTimestamp(cacheName);
        }
        if (media != null) {
            media.markAccessed();
        }
    }

    public static class FtpListUpdateHandler extends HttpUpdateHandler<FtpWidgetModel> {
        public FtpListUpdateHandler(FtpWidgetModel model, String url, String cacheFileName) {
            super(model, url, cacheFileName);
        }

        /**
         * Reuses the cached listing while it is younger than the update interval; for example,
         * with a one-hour interval a listing stored 20 minutes ago is read from cache. Otherwise
         * the service lists the directory again.
         */
        @Override
        public String loadData() throws Exception {
            String listJson;
            String listCacheName = getCacheName();
            IContentCacheManager cm = getCacheManager();
            // use the cached listing while it is younger than the update interval
            if (cm.isCached(listCacheName)
                    && TimeProvider.currentTimeMillis() - cm.getModifiedTimestamp(listCacheName) < getUpdateInterval()) {
                listJson = cm.getCachedString(listCacheName);
            }
            else {
                listJson = getModel().ftpService.listAsJson(getModel().ftpConnInfo);
                // Storing and timestamping happen under the cache write lock, which finally
                // releases even if store throws.
                cm.lockWrite(listCacheName);
                try {
                    cm.store(listCacheName, listJson);
                    cm.setModifiedTimestamp(getCacheName(), TimeProvider.currentTimeMillis());
                }
                finally {
                    cm.unlockWrite(listCacheName);
                }
            }
            return listJson;
        }

        /**
         * Listeners are notified only when updateItems reports an added or removed item.
         */
        @Override
        public void onLoadSuccess(String data) throws UpdateException {
            if (getModel().updateItems(data)) {
                dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
            }
        }
    }

    public Pattern buildPattern() {
        return Strings.globToRegex(pattern, ";");
    }

    @Override
    public synchronized void terminate() {
        super.terminate();
        if (media != null) {
            media.terminate();
        }
    }

    public boolean isAutoAdjustCreativeDuration() {
        return isAutoAdjustCreativeDuration;
    }

    /**
     * A reason from the base class wins. Otherwise, with auto-adjust on and no items in the
     * collection, the reason names the protocol and adds the current error text.
     */
    @Override
    public String getCreativeSkipReason() {
        String reason =  super.getCreativeSkipReason();
        if (reason == null) {
            if (isAutoAdjustCreativeDuration() && !media.getIterator().hasNext()) {
                reason = protocol +  " matching list is empty. " + getErrorText();
            }
        }
        return reason;
    }
}
