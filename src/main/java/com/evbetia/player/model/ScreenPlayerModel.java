/*
 * Keeps one screen's playlist model current by polling an HTTP endpoint through the inner
 * ScreenUpdateHandler. Downloaded JSON reaches onLoadSuccess, which hands it to
 * onScreenDataLoadComplete to be parsed with SCREEN_GSON into a new ScreenModel. A changed model
 * is merged with the current one and initialized. It is then swapped in at once, or a background
 * thread first polls it until its elements finish loading, and dispatchLoadComplete completes the
 * swap through a LOAD_COMPLETE update. Unchanged data instead triggers cache cleanup and optional
 * download retries. The fields screen, loadingScreen, isLoadingElements and playlistWaitThread are
 * guarded by playlistWaitSync, and endLoading resets per-load state so the next update can
 * proceed.
 */
package com.evbetia.player.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.AppContextBase;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.service.settings.api.CustomApiService;
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingsRepository;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.status.download.DownloadState;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.collection.ModelList;
import com.evbetia.player.model.collection.ModelMap;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.model.item.GsonPlaylistItemAdapter;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.change.ContentChangeDispatcher;
import com.evbetia.player.model.item.change.impl.ContentChangeScreenDispatcher;
import com.evbetia.player.model.propstore.ClicksPropService;
import com.evbetia.player.model.propstore.ScreenPropService;
import com.evbetia.player.model.screen.ScreenModelPartialLoader;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandlerLoader;
import com.evbetia.player.model.update.IHttpConnHandler;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.update.validators.JsonHttpResponseValidator;
import com.evbetia.player.model.update.validators.JsonValueHttpResponseValidator;
import com.evbetia.player.model.widget.base.SocialAudit;
import com.evbetia.player.model.widget.base.font.FontManager;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.util.CleanableRunnable;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Optional;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.koin.java.KoinJavaComponent;

/**
 * Screen Model, loaded through the http connection.
 */
public class ScreenPlayerModel extends ModelList<ScreenPlayerModel> {

    /**
     * Prefix of the content cache name the update handler uses; the full name is this prefix plus
     * the screen key, so key "lobby" caches under "screen.lobby".
     */
    public static final String CACHE_NAME_PREFIX = "screen.";
    /**
     * Placeholder that transformText replaces with this model's screen key.
     */
    private static final String SCREEN_KEY_TEMPLATE = "${runtime.screenKey}";
    private static final String THREAD_NAME_SCR_WAIT = "ScreenModelWait";
    private static final String THREAD_NAME_SCR_RETRY_WAIT = "ScreenModelRetryWait";
    /**
     * 5000 ms; used as the retry-wait poll, the load poll after the first load, and the clock-sync
     * wait interval.
     */
    private static final long BACKGROUND_POLL_INTERVAL = TimeUnit.SECONDS.toMillis(5);

    private final String screenKey;
    private final int displayWidth;
    private final int displayHeight;
    /**
     * The model currently in use; it is replaced only inside the LOAD_COMPLETE runnable built in
     * dispatchLoadComplete.
     */
    private ScreenModel screen = new ScreenModel();
    /**
     * Holds a freshly parsed model from onScreenDataLoadComplete until endLoading clears it;
     * getLoadingScreen prefers it over screen while set.
     */
    private ScreenModel loadingScreen = null;

    /**
     * JSON of the load in progress; onLoadSuccess writes it back as the handler's last content
     * when a second update arrives mid-load, and endLoading clears it.
     */
    private String loadContent = null;
    /**
     * Cached screen JSON read on the first load only, compared with loadContent to decide whether
     * downloadStart is reset.
     */
    private String oldLoadContent = null;
    /**
     * Progress entries shown during the first load, replaced by dispatchLoadProgress or
     * createLoadInfo and cleared by endLoading.
     */
    private volatile List<ModelLoadInfo> loadingElementsList;
    /**
     * Busy flag: set when a load or retry round starts and cleared when it ends; while set, new
     * screen data and retry rounds are skipped.
     */
    private volatile boolean isLoadingElements = false;
    private volatile boolean isFirstLoad = true;
    private volatile boolean isUpdatingProgress = false;
    private volatile boolean firstRoundFromCache = false;
    private volatile boolean startFromCache = false;
    /**
     * Empty until the partial loader reaches a result, then true or false; endLoading sets false,
     * which also stops handlePartialLoad from acting again.
     */
    private volatile Optional<Boolean> partialPlayReady = Optional.empty();
    /**
     * Continues the loading start of the last saved download snapshot, or -1 when none exists,
     * which turns updateDownloadStatus into a no-op.
     */
    private long downloadStart = getDownloadStart();
    /**
     * Time a retry round began, or -1; only positive values are written into status snapshots.
     */
    private long retryStart = -1;

    private IPlayerConfListener confUpdateListener;

    private final FontManager fontManager = new FontManager();
    private final Map<String, ValueTree> contentParameters = new HashMap<>();
    /**
     * Created on first getValue; the many isInitialized checks mean its hooks only run after
     * getContentChangeDispatcher or the connection handler has created it.
     */
    private final Lazy<ContentChangeScreenDispatcher> contentChangeScreenDispatcher = LazyKt.lazy(
            () -> new ContentChangeScreenDispatcher(this)
    );
    /**
     * Evaluated once per instance; lets the connection handler involve the dispatcher before it
     * exists when headers were cached for this screen key.
     */
    private final Lazy<Boolean> hasContentChangeCachedHeaders = LazyKt.lazy(
            () -> ContentChangeScreenDispatcher.hasCachedHeaders(appContext, getKey()));

    /**
     * Registered as child models in the constructor through addModels.
     */
    private final ModelMap<String> sharedModels = new ModelMap<>();
    private final ScreenPropService screenPropService;
    private final CustomApiService customApiService;
    private final ClicksPropService clickService;
    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);
    private Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
    private final ScreenLoadContext screenLoadContext = new ScreenLoadContext();

    public static Gson SCREEN_GSON;

    /**
     * A true result means the listener handled a changed configuration; applyPlayerConfiguration
     * returns it and dispatchLoadComplete then skips the screen swap.
     */
    public interface IPlayerConfListener {
        boolean onUpdate(PlayerConfVO confVO);
    }

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.registerTypeAdapter(PlaylistItem.class, new GsonPlaylistItemAdapter());

        SCREEN_GSON = builder.create();
    }

    public ScreenPlayerModel(IAppContext appContext, String _screenKey, int _displayWidth, int _displayHeight, boolean firstRoundFromCache) {
        super(appContext);

        this.screenKey = _screenKey;
        this.displayWidth = _displayWidth;
        this.displayHeight = _displayHeight;
        this.firstRoundFromCache = firstRoundFromCache;
        // Shared models are registered first, before the parameter services and the update handler
        // exist.
        addModels(sharedModels);

        //generate and add screen
        addScreenProperties(appContext, _screenKey);
        // contentParameters is one map shared with ScreenPropService and ClicksPropService;
        // "@screen" and "@customapi" are the entries this class adds itself.
        final SharedStore sharedStore = appContext.getSharedStore();
        String contentParamsName = sharedStore.getContentParamsName();
        String contentParamsKey = sharedStore.getContentParamsKey();
        screenPropService = new ScreenPropService(appContext, _screenKey, contentParamsName, contentParamsKey, contentParameters);
        customApiService = new CustomApiService(
                new CustomApiSettingsRepository(appContext.getEnvConf().getPreferences()),
                displayWidth, displayHeight, appContext.getCacheManager()
        );
        // The custom API value tree is placed in the map before the service starts, so consumers
        // of the map see it from the beginning.
        contentParameters.put("@customapi", customApiService.getValueTree());
        customApiService.start();
        clickService = new ClicksPropService(appContext, _screenKey, contentParameters);
        startFromCache = appContext.getSharedStore().isStartFromCache();

        // While the first round runs from cache, the load context reports offline-if-cache;
        // restoreOfflineFirstRound clears this after the first load completes or fails.
        if (firstRoundFromCache || startFromCache) {
            screenLoadContext.setOfflineIfCacheAvailable(true);
            if (isLogDebug()) {
                logDebug("setting offline cache mode for first round");
            }
        }

        // Runs last because the handler's callbacks use screenPropService, clickService and the
        // flags set above.
        setupUpdateHandler(appContext);
    }

    public AppContextBase.LoadContext getLoadContext() {
        return screenLoadContext;
    }

    /**
     * Reads the loading start of the last download snapshot, returning -1 when no snapshot exists.
     */
    private long getDownloadStart() {
        PlayerStatus playerStatus = appContext.getPlayerStatus();
        DownloadStatusSnapshot snapshot = playerStatus.getDownloadStatus().getLastSnapshot();
        if (snapshot != null) {
            return snapshot.getLoadingStart();
        } else {
            return -1;
        }
    }

    /**
     * Takes the context's screen interval, uses 0 when working offline, and lets the test flags
     * override both.
     */
    private void setupUpdateHandler(IAppContext appContext) {
        int refreshInterval = appContext.getScreenUpdateInterval();
        SharedStore sharedStore = appContext.getSharedStore();
        if (sharedStore.isWorkingOffline()) {
            refreshInterval = 0;
        }
        IUpdateHandler<ScreenPlayerModel> handler = new ScreenUpdateHandler();

        if (AppContext.TEST_FORCE_RELOAD_SCREEN
                || AppContext.TEST_FORCE_UPDATE_SCREEN) {
            refreshInterval = AppContext.TEST_FORCE_UPDATE_INTERVAL;
        }
        handler.setUpdateInterval(refreshInterval);

        this.setUpdateHandler(handler);
    }

    /**
     * add current screen key as screen
     */
    private void addScreenProperties(IAppContext appContext, String screenKey) {
        // Builds the "@screen" parameter tree; "key" and "screenKey" both hold the screen key,
        // alongside the player id.
        ValueTree screen = new ValueTree();
        screen.createChild("key").setValue(screenKey);
        screen.createChild("screenKey").setValue(screenKey);
        screen.createChild("playerId").setValue(appContext.getPlayerInfo().getPlayerId());
        contentParameters.put("@screen", screen);
    }

    /* called from http handler */
    private boolean isHandlingContentModifiedHeaders() {
        // True once the dispatcher exists or when cached headers exist; the second term is
        // computed only once per instance.
        return contentChangeScreenDispatcher.isInitialized()
                || hasContentChangeCachedHeaders.getValue();
    }

    /**
     * Handles a download whose data the base handler did not apply. Under the lock it skips when
     * terminating or when a load or retry round is running; otherwise it refreshes the dispatcher
     * with the loading screen and starts retries.
     */
    private void updateUnchangedScreen() {
        synchronized (playlistWaitSync) {
            if (isTerminating()) return;

            if (isLoadingElements) {
                //do nothing if screen is not entirely loaded, or when rebuild in progress
                return;
            }

            if (contentChangeScreenDispatcher.isInitialized()) {
                contentChangeScreenDispatcher.getValue().updateUnchangedScreen(getLoadingScreen());
            }

            performDownloadRetries();
        }
    }

    /**
     * Runs under playlistWaitSync from updateUnchangedScreen. The busy flag is set first so
     * concurrent updates are skipped while the cache is cleaned and failed downloads are retried.
     */
    private void performDownloadRetries() {
        isLoadingElements = true;
        boolean hasRetries = false;

        try {
            cleanCache(screen);

            SharedStore store = appContext.getSharedStore();
            if (store.isRetryFailedDownloads()) {
                hasRetries = screen.retryFailedDownloads();
                // fontManager.retryFailedDownloads is placed left of || so it always runs, even
                // when the screen already reported retries.
                hasRetries = fontManager.retryFailedDownloads() || hasRetries;
            }
        } catch (Exception e) {
            // A failure here still reaches the branch below, which clears the busy flag since
            // hasRetries stays false or keeps its last value.
            logError("error in onDownloadSuccess", e);
        }

        if (hasRetries) {
            logTrace("screen retry downloads: starting");
            retryStart = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
            // The waiter publishes RETRYING every 5 s until the screen finishes loading or the
            // thread is interrupted, then releases the busy flag in finally and publishes
            // COMPLETE.
            playlistWaitThread = new Thread(() -> {
                try {
                    while (!screen.isLoadingElementsFinished() && !Thread.currentThread().isInterrupted()) {
                        try {
                            if (isLogTrace()) {
                                logTrace("screen retry downloads: waiting for completion");
                            }

                            updateDownloadStatus(screen, DownloadState.RETRYING);
                            Thread.sleep(BACKGROUND_POLL_INTERVAL);
                        } catch (Exception ignored) {
                            // Any exception during the status update or sleep sets the interrupt
                            // flag, which ends the loop.
                            Thread.currentThread().interrupt();
                        }
                    }

                } catch (Throwable ex) {
                    logError("waiting for screen retry downloads: unexpected error", ex);
                } finally {
                    // Cleared under the lock so terminate and updateUnchangedScreen see a
                    // consistent busy flag and thread reference.
                    synchronized (playlistWaitSync) {
                        isLoadingElements = false;
                        playlistWaitThread = null;
                    }
                }

                logTrace("screen retry downloads: finished");
                updateDownloadStatus(screen, DownloadState.COMPLETE);
                retryStart = -1;
            }, THREAD_NAME_SCR_RETRY_WAIT);
            playlistWaitThread.start();
        } else {
            // No retries started, so the busy flag is released at once.
            isLoadingElements = false;
        }
    }

    /**
     * Does nothing until a download start is known. Otherwise it builds a snapshot with the state,
     * an end time only for COMPLETE and the retry start when positive, lets the screen fill it,
     * saves it and sends device status.
     */
    private void updateDownloadStatus(ScreenModel screen, DownloadState downloadState) {
        if (downloadStart <= 0) return;

        DownloadStatusSnapshot status = new DownloadStatusSnapshot(downloadStart, downloadState);
        if (DownloadState.COMPLETE.equals(downloadState)) {
            status.setLoadingEnd(TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime());
        }
        if (retryStart > 0) {
            status.setRetryStart(retryStart);
        }

        screen.getDownloadStatus(status);

        appContext.getPlayerStatus().getDownloadStatus().saveDownloadStatus(status);
        deviceService.getValue().sendDeviceStatus();
    }

    /**
     * after first round process pending playlist and apply if available
     */
    private void onScreenDataLoadComplete() throws UpdateException {
        // Records the change time, parses loadContent, rejects empty or playlist-less data, then
        // either rebuilds from the new model or keeps the current one.
        PlayerStatus playerStatus = appContext.getPlayerStatus();
        playerStatus.setScreenLastChangeTime();

        // Gson returns null when the input is empty; that case and a missing main playlist key
        // both set an error suffix on the screen name and throw, and onLoadSuccess then calls
        // endLoading.
        ScreenModel newScreen = SCREEN_GSON.fromJson(loadContent, ScreenModel.class);
        if (newScreen == null) {
            playerStatus.setScreenName(screenKey + " (update error)");
            restoreOfflineFirstRound();
            throw new UpdateException("Error updating screen '" + screenKey + "'");
        }
        if (newScreen.getMainPlaylistKey() == null) {
            playerStatus.setScreenName(screenKey + " (error: no playlist)");
            restoreOfflineFirstRound();
            throw new UpdateException("No such screen or playlist is empty: '" + screenKey + "'");
        }

        playerStatus.setScreenName(screenKey);

        // Counts items of the current screen, not the new one; with playlists of 3 and 5 items
        // this logs "8 (3,5,)".
        if (isLogDebug()) {
            int totalItems = 0;
            StringBuilder plSizeText = new StringBuilder();
            for (PlaylistModel pm : screen.getPlaylists()) {
                totalItems += pm.getPlaylistItems().size();
                plSizeText.append(pm.getPlaylistItems().size());
                plSizeText.append(",");
            }
            logDebug("loadComplete, playlist items: " + totalItems + " (" + plSizeText + ")");
        }

        // Written under both locks, playlistWaitSync first as everywhere else; getLoadingScreen
        // reads it under playlistWaitSync.
        synchronized (playlistWaitSync) {
            synchronized (this) {
                loadingScreen = newScreen;
            }
        }

        // A rebuild happens when the model differs, has no playlists, or the test reload flag is
        // set; otherwise the current screen stays.
        if (newScreen.modified(screen) || newScreen.getPlaylists().size() == 0 || AppContext.TEST_FORCE_RELOAD_SCREEN) {
            if (isLogDebug()) {
                logDebug("loadComplete playlist modified, updating");
            }

            // Keeps the saved start only on a first load whose content matches the cache, so
            // timing of an interrupted first download carries over.
            if (!isFirstLoad || ObjectUtils.notEqual(oldLoadContent, loadContent)) {
                downloadStart = TimeProvider.DEFAULT_TIME_PROVIDER.getCurrentTime();
            }

            // Order matters: the old screen stops updating, the new one takes state from it, then
            // is set up against this player model.
            screen.deactivateUpdate();
            newScreen.mergeFromOld(screen);
            newScreen.setupPlaylist(this);

            if (contentChangeScreenDispatcher.isInitialized() && !isTerminating()) {
                contentChangeScreenDispatcher.getValue().updateLoadingScreen(newScreen);
            }
            // After the first load, with retries enabled, the new screen's failed-download state
            // is reset.
            if (!isFirstLoad() && appContext.getSharedStore().isRetryFailedDownloads()) {
                newScreen.resetFailedDownloads();
            }

            // Active only on the first load when start-on-slide-ready is enabled; when active,
            // preloadAndInit is not called here.
            ScreenModelPartialLoader partialLoader =
                    new ScreenModelPartialLoader(newScreen, isFirstLoad() && appContext.getSharedStore().isStartOnSlideReady());
            if (!partialLoader.isActive) {
                newScreen.preloadAndInit();
            }

            // Already-finished screens are dispatched on this thread; otherwise a waiter thread
            // polls them.
            if (newScreen.isLoadingElementsFinished()) {
                updateDownloadStatus(newScreen, DownloadState.DOWNLOADING);
                logDebug("playlist is ready on screen data complete, dispatching complete");
                dispatchLoadComplete(newScreen);
            } else {
                logDebug("playlist is not ready, launching progress polling");
                synchronized (playlistWaitSync) {
                    // The thread reference is stored under the lock so terminate can interrupt it.
                    playlistWaitThread = new Thread(() -> playlistReadyWait(newScreen, partialLoader), THREAD_NAME_SCR_WAIT);
                }
                playlistWaitThread.start();
            }
        } else {
            // Unchanged data still carries a configuration key, so configuration is checked before
            // endLoading clears the parsed model.
            restoreOfflineFirstRound();
            if (isLogDebug()) {
                logDebug("loadComplete playlist not modified, skip");
            }

            applyPlayerConfiguration(newScreen);
            endLoading();
        }
    }

    /**
     * Resets per-load state under the lock. isFirstLoad becomes false here even after a failed
     * first attempt, and the pending parse and progress list are released.
     */
    private void endLoading() {
        logDebug("endLoading");
        synchronized (playlistWaitSync) {
            loadContent = null;
            loadingElementsList = null;
            loadingScreen = null;

            this.isFirstLoad = false;
            this.isLoadingElements = false;
            this.partialPlayReady = Optional.of(false);

            AppContext.TEST_IS_FIRST_LOAD = false;

            playlistWaitThread = null;
        }
    }

    /**
     * Synchronized on this; clears both cache-first flags and the offline-if-cache mode so later
     * rounds load online.
     */
    private synchronized void restoreOfflineFirstRound() {
        if (screenLoadContext.isOfflineIfCacheAvailable() && isLogDebug()) {
            logDebug("restore cache mode online after first round");
        }

        this.firstRoundFromCache = false;
        this.startFromCache = false;
        screenLoadContext.setOfflineIfCacheAvailable(false);
    }

    /**
     * Cleans the cache and fonts, leaves cache-first mode, captures the old screen and clears the
     * busy flag, notifies the dispatcher, then applies configuration.
     */
    private void dispatchLoadComplete(final ScreenModel newPlaylist) throws UpdateException {
        onPlaylistLoadFinished(newPlaylist);
        restoreOfflineFirstRound();

        // The old screen is captured before the swap, so the LOAD_COMPLETE update is sent to the model being
        // replaced, carrying the new one.
        final ScreenModel oldPlaylist;
        synchronized (playlistWaitSync) {
            oldPlaylist = screen;
            this.isLoadingElements = false;
        }

        if (contentChangeScreenDispatcher.isInitialized()) {
            contentChangeScreenDispatcher.getValue().onScreenLoadComplete();
        }

        // When the configuration listener did not handle a change, the swap goes through a
        // CleanableRunnable: run replaces screen, and clean ends loading and notifies the old
        // screen.
        if (!applyPlayerConfiguration(newPlaylist)) {
            dispatchUpdate(ModelUpdateInfo.LOAD_COMPLETE, new CleanableRunnable() {
                @Override
                public void run() {
                    //update pointers!
                    synchronized (playlistWaitSync) {
                        screen = newPlaylist;
                    }
                }

                @Override
                public void clean() {
                    endLoading(); //cleanup model update task

                    logDebug("dispatchLoadComplete  - update playlist");
                    dispatchPlaylistLoadComplete(oldPlaylist, newPlaylist);
                }
            });
        } else {
            logDebug("skip screen load complete, configuration applied");
            endLoading(); //cleanup model update task
        }
    }

    /**
     * notify the current playlist model about the new playlist
     */
    private void dispatchPlaylistLoadComplete(ScreenModel currentPlaylist, ScreenModel newPlaylist) {
        // Registers this model with the events handler, publishes social audit items and COMPLETE
        // status, then sends LOAD_COMPLETE with the new model to the replaced one.
        EventsHandler eventsHandler = this.eventsHandler.getValue();
        eventsHandler.setScreenModel(this);
        SocialAudit.setSocialAuditItems(newPlaylist.getSocialAuditItems());
        updateDownloadStatus(newPlaylist, DownloadState.COMPLETE);
        ModelUpdateInfo<ScreenModel> modelUpdate = new ModelUpdateInfo<>(ModelUpdateInfo.LOAD_COMPLETE, newPlaylist);
        currentPlaylist.dispatchUpdate(modelUpdate);
    }

    /**
     * Marks the new screen's items accessed and cleans the cache, then cleans the font manager.
     */
    private void onPlaylistLoadFinished(ScreenModel newPlaylist) {
        cleanCache(newPlaylist);
        fontManager.clean();
    }

    /**
     * Runs only when the cache manager asks for cleanup. The time is taken before marking the
     * status, this model and every item of every playlist as accessed, and that time is passed to
     * cleanCacheDir.
     */
    private void cleanCache(ScreenModel screen) {
        IContentCacheManager cacheManager = appContext.getCacheManager();
        if (cacheManager.shouldCleanupCache()) {
            long beforeAccessed = TimeProvider.currentTimeMillis();
            appContext.getPlayerStatus().getDownloadStatus().markAccessed();
            this.markAccessed();

            for (PlaylistModel pm : screen.getPlaylists()) {
                for (PlaylistItem pi : pm.getPlaylistItems()) {
                    pi.markAccessed();
                }
            }

            // Directory cleanup is skipped on the first load and during a cache-first round.
            if (!isFirstLoad() && !firstRoundFromCache) {
                cacheManager.cleanCacheDir(beforeAccessed);
            }
        }
    }

    /**
     * Never returns null; the empty list stands in when no progress is tracked.
     */
    public List<ModelLoadInfo> getLoadingElementList() {
        if (loadingElementsList != null)
            return loadingElementsList;

        return Collections.emptyList();
    }

    //Hide full screen loading if partial play is enabled
    public boolean isHideLoading() {
        // True after the first load, during a cache-first round, or once partial play is ready.
        return !isFirstLoad || firstRoundFromCache || partialPlayReady.orElse(false);
    }

    /**
     * Elapsed-time mark that limits the "not changed" debug log to once per 60 s.
     */
    long pollingLoggedElapsedTime;

    /**
     * Acts only during a first load that is not cache-first and before partial play is ready.
     * isUpdatingProgress allows one pending progress update, cleared in clean; the list is built
     * from this model then the new playlist and dispatched only if it differs.
     */
    private void dispatchLoadProgress(ScreenModel newPlaylist) {
        boolean canDispatchUpdate =
                !isUpdatingProgress && isFirstLoad && !firstRoundFromCache && !partialPlayReady.orElse(false);

        if (canDispatchUpdate) {
            isUpdatingProgress = true;
            boolean isUpdated = true;

            List<ModelLoadInfo> loadingList = CollectionsUtil.newArrayList();
            getLoadingElements(loadingList);
            newPlaylist.getLoadingElements(loadingList);
            if (loadingElementsList != null && loadingElementsList.equals(loadingList)) {
                isUpdated = false;
            }

            if (isUpdated) {
                loadingElementsList = loadingList;
                dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS, new CleanableRunnable() {
                    @Override
                    public void clean() {
                        isUpdatingProgress = false;
                    }

                    @Override
                    public void run() {
                    }
                });
            } else {
                // Nothing dispatched, so the guard is released here instead of in clean.
                isUpdatingProgress = false;

                if (isLogDebug()) {
                    long now = Platform.INSTANCE.elapsedRealtime();
                    if (now - pollingLoggedElapsedTime > 60 * 1000) {
                        logDebug("playlist load polling: not changed");
                        pollingLoggedElapsedTime = now;
                    }
                }
            }

        } else if (isLogDebug()) {
            String debugMessage = "playlist load polling: skip progress update " +
                    String.format("loadSize:=%s, isUpdatingProgress=%s, isFirstLoad=%s, " +
                    "firstRoundFromCache=%s, partialPlayReady=%s",
                    loadingElementsList != null ? loadingElementsList.size() : "none",
                    isUpdatingProgress,
                    isFirstLoad,
                    firstRoundFromCache,
                    partialPlayReady);

            logDebug(debugMessage);
        }
    }

    /**
     * Current waiter thread, interrupted by terminate and cleared by endLoading or the retry
     * waiter.
     */
    private Thread playlistWaitThread = null;
    /**
     * Guards screen, loadingScreen, the busy flag and the thread; when the object monitor is also
     * needed, this lock is taken first.
     */
    private final Object playlistWaitSync = new Object();

    /**
     * Runs on the waiter thread. First loads poll every 100 ms when cache-first or partial, else
     * 500 ms; later loads poll every 5000 ms.
     */
    private void playlistReadyWait(ScreenModel newPlaylist, ScreenModelPartialLoader partialLoader) {
        if (isLogTrace()) {
            if (AppContext.logger().isViewTraceEnabled()) {
                logDebug("polling load progress");
            }
        }

        try {
            long pollingInterval;
            if (isFirstLoad()) {
                //todo fix logic
                pollingInterval = (firstRoundFromCache || partialLoader.isActive) ? 100 : 500;
            } else {
                pollingInterval = BACKGROUND_POLL_INTERVAL;
            }

            int pollCount = 0;
            while (!newPlaylist.isLoadingElementsFinished()
                    && !Thread.currentThread().isInterrupted() && !isTerminated()) {
                pollCount++;
                if (isFirstLoad && !firstRoundFromCache) {
                    // On a first online load the interval rises to 1000 ms at the 10th poll, so
                    // with 500 ms the first nine sleeps total 4.5 s.
                    if (pollCount == 10) pollingInterval = 1000;

                    dispatchLoadProgress(newPlaylist);
                }

                handlePartialLoad(newPlaylist, partialLoader);
                logLoadingQueue(newPlaylist);

                try {
                    updateDownloadStatus(newPlaylist, DownloadState.DOWNLOADING);
                    Thread.sleep(pollingInterval);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }

            // Interrupted or terminated waits end loading without swapping in the new screen.
            boolean threadInterrupted = Thread.currentThread().isInterrupted();
            if (threadInterrupted || isTerminated()) {
                logDebug("WAIT_LOOP: loop canceled");
                restoreOfflineFirstRound();
                endLoading();
                return;
            }

            // One last progress update so the list reflects the finished state.
            if (isFirstLoad && !firstRoundFromCache) {
                dispatchLoadProgress(newPlaylist);
            }

            // May block until the play clock is synced, or throw, before the new screen is
            // dispatched.
            updateSyncClock(BACKGROUND_POLL_INTERVAL);
            logDebug("playlist load polling: playlist ready, dispatching complete");

            try {
                dispatchLoadComplete(newPlaylist);
            } catch (UpdateException ue) {
                restoreOfflineFirstRound();
                logError("error updating pending content", ue);
            }

        } catch (Exception e) {
            // Other failures, including a clock that failed to initialize, are reported through
            // the update handler before loading ends.
            restoreOfflineFirstRound();
            IUpdateHandler<ScreenPlayerModel> updateHandler = getUpdateHandler();
            updateHandler.dispatchFailure("Error loading screen playlist", e);
            endLoading();
        }
    }

    /**
     * Acts only while partialPlayReady is empty. The result is stored once the start slide is
     * ready or partial loading finished, so the LOAD_COMPLETE below is sent at most once.
     */
    private void handlePartialLoad(ScreenModel newPlaylist, ScreenModelPartialLoader partialLoader) {
        if (partialLoader.isActive && !partialPlayReady.isPresent()) {
            partialLoader.pollPartialItems();

            if (partialLoader.isPartialPlayReady() || partialLoader.isPartialLoadFinished()) {
                partialPlayReady = Optional.of(partialLoader.isPartialPlayReady());
            }

            if (partialLoader.isPartialPlayReady()) {
                logDebug("playlist load polling: start slide is ready, starting partial play and load rest in background");

                // The notification is shown only for an online start with elements still loading.
                if (!firstRoundFromCache && !startFromCache && !newPlaylist.isLoadingElementsFinished()) {
                    dispatchNotification("Start on slide ready: starting loaded slide and continue load in background");
                }

                // The LOAD_COMPLETE update goes to the loading screen itself, so it starts playing before
                // all elements finish loading.
                @SuppressWarnings("unchecked")
                ModelUpdateInfo<ScreenModel> modelUpdate =
                        new ModelUpdateInfo<>(ModelUpdateInfo.LOAD_COMPLETE, newPlaylist);
                newPlaylist.dispatchUpdate(modelUpdate);
            }
        }
    }

    private void logLoadingQueue(ScreenModel _screen) {
    }

    /**
     * Waits only on the first load with clock sync mode and sync wait enabled and the clock not
     * yet updated. Without any clock it throws with the last error; otherwise it shows a progress
     * entry and relabels it whenever the error message changes.
     */
    private void updateSyncClock(long poolingInterval) throws Exception {
        if (isFirstLoad
                && appContext.getSharedStore().isClockSyncMode()
                && !appContext.getPlayClock().isClockUpdated()
                && appContext.getSharedStore().isClockSyncWait()
                ) {

            if (!appContext.getPlayClock().hasClock()) {
                String errorMessage = "Clock initialization has failed";
                Throwable ex = appContext.getPlayClock().getLastError();
                if (ex != null) errorMessage += ", " + ex.getMessage();
                throw new Exception(errorMessage);
            }

            String loadingMessage = "Waiting for clock server...";
            ModelLoadInfo info = createLoadInfo(loadingMessage);

            dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);
            while (!appContext.getPlayClock().isClockUpdated()) {
                // Interruption ends the wait early; the caller then proceeds to dispatch.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }

                Throwable ex = appContext.getPlayClock().getLastError();
                if (ex != null) {
                    String newMessage = "Waiting for clock"
                            + " (" + (ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName()) + ")";
                    if (!newMessage.equals(loadingMessage)) {
                        info.label = loadingMessage = newMessage;
                        dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);
                    }
                }

                Thread.sleep(poolingInterval);
                logDebug("waiting for clock server");
            }
        }
    }

    public boolean isLoadingElements() {
        return isLoadingElements;
    }

    public boolean isFirstLoad() {
        return isFirstLoad;
    }

    /**
     * Stops the base model and custom API first, then under the lock interrupts the waiter,
     * terminates both screens and releases the busy flag.
     */
    @Override
    public void terminate() {
        super.terminate();

        customApiService.stop();
        synchronized (playlistWaitSync) {
            if (playlistWaitThread != null) {
                playlistWaitThread.interrupt();
            }
            if (screen != null) {
                screen.terminate();
            }
            if (loadingScreen != null) {
                loadingScreen.terminate();
                loadingScreen = null;
            }
            clickService.terminate();
            HttpBinaryUpdateHandler.terminateReferences();
            isLoadingElements = false;
        }
    }

    /**
     * Returns the active model; getLoadingScreen returns a model still being prepared.
     */
    public synchronized ScreenModel getScreen() {
        return screen;
    }

    /**
     * Falls back to the active screen when no load is in progress.
     */
    public ScreenModel getLoadingScreen() {
        synchronized (playlistWaitSync) {
            return loadingScreen != null ? loadingScreen : screen;
        }
    }

    public String getKey() {
        return screenKey;
    }

    @Override
    public String getDisplayName() {
        return "Screen";
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    public Map<String, ValueTree> getContentParameters() {
        return contentParameters;
    }

    /**
     * apply new player configuration and reload if needed
     */
    private boolean applyPlayerConfiguration(ScreenModel newPlaylist) {

        // Three cases: a changed confKey is downloaded and applied, an unchanged one refreshes its
        // cache timestamp, and no key clears any current configuration info.
        PlayerConfiguration appConf = new PlayerConfiguration(appContext);

        if (!StringUtils.isEmpty(newPlaylist.confKey)) {
            PlayerConfInfo newConfInfo = new PlayerConfInfo(newPlaylist.confKey, null, newPlaylist.confModified);
            String cacheTag = "playerconf." + newPlaylist.confKey;

            IContentCacheManager cacheManager = appContext.getCacheManager();
            if (appConf.isChanged(newConfInfo)) {
                logDebug("configuration " + newConfInfo.getInfoData() + " was changed");

                ModelLoadInfo loadInfo = createLoadInfo("Configuration");
                loadInfo.progressLabel = "Downloading";
                dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);

                String confUrl = appContext.getPlayerConfUrl(newPlaylist.confKey);
                NotifyUpdateHandler<InternalElement> updateHandler = new NotifyUpdateHandler<>(new InternalElement("configuration"));
                HttpUpdateHandlerLoader loader = new HttpUpdateHandlerLoader();
                try {
                    logInfo("loading updated configuration from " + confUrl);
                    // The loader stores the response under cacheTag, and the configuration is then
                    // read back from the cache under the same tag.
                    loader.loadData(updateHandler, confUrl, cacheTag, null, new JsonHttpResponseValidator("playerConf"));

                    loadInfo.progressLabel = "Applying";
                    dispatchUpdate(ModelUpdateInfo.LOAD_PROGRESS);

                    String confResponse = cacheManager.getCachedString(cacheTag);
                    PlayerConfiguration applyConf = new PlayerConfiguration(appContext);
                    PlayerConfVO curConf = applyConf.parseResponse(confResponse);
                    boolean playerChanged = applyConf.apply(curConf);

                    // Only real changes with a listener return its result; otherwise a
                    // notification is sent and false is returned.
                    if (playerChanged && confUpdateListener != null) {
                        logDebug("configuration was updated to '" + curConf.getConfInfo().getLabel() + "', changes detected");
                        return confUpdateListener.onUpdate(curConf);
                    } else {
                        String msg = "Configuration '" + curConf.getConfInfo().getLabel() + "' was updated, no actual changes";
                        logDebug(msg);
                        dispatchNotification(msg);
                    }

                } catch (Exception ex) {
                    // Load or apply failures become warnings and the method returns false, so the
                    // screen swap still happens.
                    dispatchWarning("Configuration load has failed", ex);
                }

            } else {
                if (isLogTrace()) logTrace("configuration " + newConfInfo.getInfoData() + " was not changed");
                if (cacheManager.isCached(cacheTag)) {
                    cacheManager.setAccessTimestamp(cacheTag);
                }
            }
        } else {
            PlayerConfInfo curConf = appConf.getCurConfInfo();
            if (curConf.getKey() != null) {
                appConf.setCurConfInfo(new PlayerConfInfo(null));
            }
        }

        return false;
    }

    /**
     * Replaces loadingElementsList with this single entry. Callers update the returned info in
     * place and dispatch LOAD_PROGRESS.
     */
    public ModelLoadInfo createLoadInfo(String loadInfo) {
        ModelLoadInfo info = new ModelLoadInfo(this);
        info.label = loadInfo;
        info.progressLabel = "";
        info.status = ModelLoadInfo.ModelLoadStatus.LOADING;
        loadingElementsList = Collections.singletonList(info);
        return info;
    }

    public void setConfUpdateListener(IPlayerConfListener confUpdateListener) {
        this.confUpdateListener = confUpdateListener;
    }

    /**
     * Replaces every occurrence of the placeholder; null passes through. With key "lobby",
     * "k=${runtime.screenKey}" becomes "k=lobby".
     */
    public String transformText(String text) {
        if(text == null)return  null;
        return text.replace(SCREEN_KEY_TEMPLATE, screenKey);
    }

    public ContentChangeDispatcher getContentChangeDispatcher() {
        return contentChangeScreenDispatcher.getValue();
    }

    @Override
    public IAppContext getAppContext() {
        return appContext;
    }

    public ModelMap<String> getSharedModels() {
        return sharedModels;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    /**
     * Fetches the screen from the context's playlist URL, caches it under CACHE_NAME_PREFIX plus
     * the key, and validates a "playlists" value with a screenKey matching this model.
     */
    public class ScreenUpdateHandler extends HttpUpdateHandler<ScreenPlayerModel> {

        static final String SCREEN_KEY_PARAMTER = "screenKey";
        volatile boolean updateSkipLogged = false;
        private final AtomicBoolean offlinePlaylistGenerated = new AtomicBoolean(false);

        public ScreenUpdateHandler() {
            super(ScreenPlayerModel.this,
                    appContext.getScreenPlaylistUrl(screenKey),
                    CACHE_NAME_PREFIX + screenKey);

            setResponseValidator(new JsonValueHttpResponseValidator("playlists",
                    SCREEN_KEY_PARAMTER, ScreenPlayerModel.this.screenKey));
        }

        @Override
        public void startUpdate(boolean forceOneTimeOnly, boolean force, int _delay) {
            if (isLogDebug()) {
                logDebug("startUpdate");
            }

            if (!forceOneTimeOnly) {
                int interval = getUpdateInterval();
                int nextDelay = interval;
                if (!getAppContext().getSharedStore().isScreenSyncRandomStart()) {
                    if (isLogDebug()) {
                        logDebug("using interval " + interval + " next sync delay " + nextDelay);
                    }
                } else {
                    //random from 1 to 2 intervals
                    nextDelay = (int) (interval * (Math.random() + 1));
                    if (isLogDebug()) {
                        logDebug("using random next sync delay " + nextDelay +
                                " then interval " + interval);
                    }
                }

                if (force) {
                    //first run
                    super.startUpdate(true, true, 10);
                }

                if (isLogDebug()) {
                    FastDateFormat format = FastDateFormat.getInstance("HH:mm:ss");
                    long now = System.currentTimeMillis();
                    logDebug("supposed update times near ~ "
                            + format.format(now + nextDelay) + ", "
                            + format.format(now + nextDelay + interval) + ", "
                            + format.format(now + nextDelay + interval * 2L) + ", "
                            + format.format(now + nextDelay + interval * 3L) + ", "
                            + format.format(now + nextDelay + interval * 4L) + "..."
                    );
                }

                super.startUpdate(false, false, nextDelay);
            } else {
                super.startUpdate(true, force);
            }
        }

        @Override
        public void runUpdate() {
            if (isLogDebug()) {
                logDebug("runUpdate - skipped");
            }
        }

        @Override
        public String getDataUrl() {
            String url = super.getUrl();
            String licenseKey = appContext.getPlayerInfo().getLicenseKey(screenKey);
            if (licenseKey == null) return url;

            return url + "?lk=" + licenseKey;
        }

        /**
         * Imports embedded offline data once, skips updates after the first load while
         * connectivity is disabled, snapshots cached content on the first load, and then delegates
         * to the base update.
         */
        @Override
        public void performUpdate() {

            SharedStore sharedStore = appContext.getSharedStore();
            if (sharedStore.isWorkingOffline()
                    && appContext.getSharedStore().isEmbedModeOn()) {

                //transfer offline data to content cache
                //here before the screen update, ensuring data transferred
                if (!offlinePlaylistGenerated.compareAndSet(false, true)) {
                    //run only once
                    return;
                }

                try {
                    if (appContext.getOfflineSupport() != null) {
                        appContext.getOfflineSupport().loadOfflinePlaylist(appContext);
                    } else {
                        this.dispatchWarning("Embed offline import is disabled",
                                new Exception("offline support is not available in this product version"));
                    }
                } catch (Exception ex) {
                    this.dispatchWarning("Embed offline import error", ex);
                }
            }

            if (!isFirstLoad() && !appContext.isUpdateConnectivityEnabled()) {
                if (!updateSkipLogged && isLogDebug()) {
                    logDebug("performUpdate: skip, update connectivity disabled " +
                            "(connectivity window " + sharedStore.getConnectivityTimeSpan().getStringValue() + ")");
                }

                // Set after logging so the skip message appears once per run of consecutive skips.
                updateSkipLogged = true;
                return;

            } else {
                if (isLogDebug()) {
                    logDebug("performUpdate");
                }
            }
            updateSkipLogged = false;

            IContentCacheManager cacheManager = getCacheManager();
            if (isFirstLoad) {
                //get old content
                oldLoadContent = cacheManager.getCachedString(getCacheName());
            } else {
                oldLoadContent = null;
            }

            //verify cache file signature
            if (!cacheManager.checkFileSignature(getCacheName())) {
                cacheManager.setModifiedTimestamp(getCacheName(), 0);
            }

            super.performUpdate();

            if (isLogDebug()) {
                StringBuilder status = new StringBuilder();
                status.append("NVPSTATUS ");
                appContext.getPlayerStatus().printStatus(status);
                logDebug(status.toString());
            }
        }

        /**
         * load data and update last update status with connection status
         *
         * @return data content
         * @throws Exception
         */
        @Override
        public String loadData() throws Exception {
            // The net-check time is set before loading and the net-ok time only after loadData
            // returns, so a thrown exception leaves the ok time unchanged.
            PlayerStatus playerStatus = appContext.getPlayerStatus();
            playerStatus.setScreenLastNetCheckTime();

            String data = ScreenUpdateHandler.super.loadData(screenConnectionHandler, getResponseValidator());

            playerStatus.setScreenLastNetOkTime();

            return data;
        }

        @Override
        public boolean onDownloadSuccess(String data) {

            // Screen properties are updated before the base handler processes the data.
            screenPropService.update();

            //todo screen event should automatically fire update if modified
            if (AppContext.TEST_FORCE_RELOAD_SCREEN) {
                resetLastContent();
            }

            boolean updateHandled = super.onDownloadSuccess(data);
            if (!updateHandled) { //handles both modified and unmodified
                // Data not applied by the base handler takes the cleanup and retry path.
                updateUnchangedScreen();
            }
            return updateHandled;
        }

        @Override
        public void onLoadSuccess(String returnString) throws UpdateException {
            // Under the lock, a running load or retry round causes the new data to be dropped;
            // otherwise it is stored and the busy flag is set before parsing.
            if (isTerminated() || !isUpdateActive()) return;

            synchronized (playlistWaitSync) {
                if (isLoadingElements) {
                    logDebug("loadComplete playlist update in progress, skip");
                    //revert content to avoid re-apply
                    super.setLastContent(loadContent);
                    return;
                } else {
                    loadContent = returnString;
                    isLoadingElements = true;
                }
            }

            try {
                onScreenDataLoadComplete();
            } catch (Exception e) {
                //needs to finish current screen loading on fail
                endLoading();
                throw e;
            }
        }
    }

    /**
     * Exposes the offline-if-cache flag to the load context; the setter is private but still used
     * by the enclosing class.
     */
    public static class ScreenLoadContext implements AppContextBase.LoadContext {
        private volatile boolean isOfflineIfCacheAvailable;

        @Override
        public boolean isOfflineIfCacheAvailable() {
            return isOfflineIfCacheAvailable;
        }

        private void setOfflineIfCacheAvailable(boolean isOfflineIfCacheAvailable) {
            this.isOfflineIfCacheAvailable = isOfflineIfCacheAvailable;
        }
    }

    /**
     * Adds screen headers to each request and lets the content-change dispatcher add and read its
     * headers when handling them; onResponse always returns false.
     */
    IHttpConnHandler screenConnectionHandler = new IHttpConnHandler() {
        @Override
        public void initConnection(HttpURLConnection conn) {
            screenPropService.addScreenHeaders(conn);

            if (isHandlingContentModifiedHeaders()) {
                contentChangeScreenDispatcher.getValue().requestScreenHeaders(conn);
            }
        }

        @Override
        public boolean onResponse(HttpURLConnection conn) {
            screenPropService.processScreenHeaders(conn);

            if (isHandlingContentModifiedHeaders()) {
                contentChangeScreenDispatcher.getValue().processScreenHeaders(conn);
            }

            return false;
        }
    };

}
