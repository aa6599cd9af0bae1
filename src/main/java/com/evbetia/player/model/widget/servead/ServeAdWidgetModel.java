/*
 * Turns template-evaluated provider JSON into a ServeAdLoader shared through the player's shared
 * models, and decides which fetched ad the container shows. init serializes providerData,
 * evaluates it and calls updateProviderData, which the template listener calls again whenever
 * values change. updateProviderData parses the result, builds a key and swaps the loader through
 * createLoader and setLoader. Each getCreativeSkipReason call runs assignCurrentAd, which expires
 * a stale ad or pops the next one once the current ad has shown long enough. currentAd, playbackId
 * and the loader fields share the object lock, and a non-null playbackId freezes rotation until
 * resumeRotation.
 */
package com.evbetia.player.model.widget.servead;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.collection.ModelReference;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.loader.ServeAdLoader;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Reference;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.function.SupplierEx;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ServeAdWidgetModel extends ContainerWidgetModel<ServeAdWidgetModel> {
    static final String SERVE_AD_LOADERS = "ServerAdLoader";

    /**
     * Static and shared by all widgets, so each combination of vendor, label, fetch protocol and
     * prefetch protocol is logged once per process.
     */
    private static final Set<String> loggedServeAdVendors = Collections.synchronizedSet(new HashSet<>());

    // fetched ads older than this are skipped as expired
    private static final long AD_OUTDATED_TIMEOUT = 3 * 3600_000;

    private static final Gson gson = Strings.GSON;
    /**
     * Starts as the "initializing" placeholder, whose skip reason keeps the creative hidden until
     * a loader supplies an ad.
     */
    private ServeAdDisplayData currentAd = new ServeAdDisplayData();
    /**
     * Non-null while a renderer plays the current ad, and in that state assignCurrentAd returns
     * currentAd unchanged.
     */
    private String playbackId;
    @Expose
    private ServeAdProviderData providerData;
    /**
     * Raw JSON of the exposed providerData before evaluation. The hive and peexchange rewrites in
     * updateProviderData operate on this text.
     */
    private String providerDataTemplate;

    private ServeAdLoader adLoader;
    /**
     * Holds the shared loader reference, and closing it in setLoader releases this widget's hold.
     * adLoader is the value this reference points to.
     */
    ModelReference<ServeAdLoader> adLoaderRef;

    private final List<TemplateEngine.ITemplate> paramTemplates = new ArrayList<>(1);
    /**
     * Re-evaluated template results arrive here, so a change in any referenced value rebuilds the
     * provider data and possibly the loader.
     */
    private final TemplateEngine.ITemplateListener changeListener = (observable, arg) -> updateProviderData(arg);

    /*
     * if the creative already playing on player, pause renderer's rotation
     * by remembering playback id
     */
    public synchronized void suspendRotation(String playbackId) throws Exception {
        // A second suspend before resumeRotation throws, even when the playback id is the same.
        if (this.playbackId != null) {
            throw new Exception("ad with this configuration is already playing");
        }
        this.playbackId = playbackId;
    }

    /*
     * release playback id, renderer rotation will be resumed
     */
    public synchronized void resumeRotation(String playbackId) {
        // A null argument or no current id clears without any check. A mismatch is only reported,
        // and the id is cleared in every case.
        if ((playbackId != null) && (this.playbackId != null) && !StringUtils.equals(this.playbackId, playbackId)) {
            String errMsg = "resetPlaybackId mismatch: asked " + playbackId + " current " + this.playbackId;
            ScreenPlayerModel player = getPlayer();
            if (player != null) {
                // exception carries the stack trace of the mismatching caller
                player.dispatchWarning(errMsg, new Exception());
            } else {
                // exception carries the stack trace of the mismatching caller
                logError(errMsg, new Exception());
            }
        }
        this.playbackId = null;
    }

    public synchronized String getPlaybackId() {
        return playbackId;
    }

    public synchronized ServeAdDisplayData getCurrentAd() {
        return currentAd;
    }

    /**
     * Runs under the object lock and is driven by getCreativeSkipReason, so each skip check may
     * rotate the ad.
     */
    private synchronized ServeAdDisplayData assignCurrentAd() {
        if (playbackId != null) {
            // ad is playing, keep the current one
            return currentAd;
        }
        if (adLoader != null) {
            // AD_OUTDATED_TIMEOUT is 3 * 3600000 = 10800000 ms, or three hours. Placeholders
            // without a fetch time never expire.
            if (currentAd.hasFetchTime() && (currentAd.getFetchElapsed() >= AD_OUTDATED_TIMEOUT)) {
                // data is outdated, skip ad
                currentAd = new ServeAdDisplayData("ad expired");
            } else {
                long popElapsed = currentAd.getPopElapsed();
                // Rotation waits 10000 ms by default, or the entry's own duration in milliseconds.
                // With a 15000 ms entry, a popElapsed of 14000 keeps the ad and 15000 pops the
                // next one.
                long rotateAfter = 10_000L;
                if ((currentAd.entry != null) && (currentAd.entry.getDuration() > 0L)) {
                    rotateAfter = currentAd.entry.getDuration();
                }
                AppContext.logger().info("TESTING-AD", "ServeAd rotation check: popElapsed=" + popElapsed
                        + ", rotateAfter=" + rotateAfter + ", hasFetchTime=" + currentAd.hasFetchTime()
                        + ", fetchElapsed=" + currentAd.getFetchElapsed()
                        + ", skipReason=" + currentAd.getLoadSkipReason()
                        + ", entryDuration=" + (currentAd.entry != null ? currentAd.entry.getDuration() : 0L));

                // current ad has been shown long enough, pop next one
                if (popElapsed >= rotateAfter) {
                    if (isLogTrace()) {
                        logTrace("rotating ad");
                    }
                    currentAd = adLoader.popCurrentAd();
                    // When the popped ad has no entry, the previous container and timeline
                    // durations stay. Otherwise a 15000 ms entry sets a timeline duration of 15.0
                    // seconds.
                    if (currentAd.entry != null) {
                        // set duration for container
                        setDuration(currentAd.entry.getDuration());
                        // set timeline duration for media
                        setTimelineDuration(currentAd.entry.getDuration() / 1000f);
                    }
                } else {
                    if (isLogTrace()) {
                        logTrace("skipping ad rotate, rotated before " + popElapsed);
                    }
                }
            }
        } else {
            // An existing reason, such as the error text set by updateProviderData, is kept rather
            // than replaced.
            if (currentAd.getLoadSkipReason() == null) {
                currentAd = new ServeAdDisplayData("loader not initialized");
            }
        }
        return currentAd;
    }

    @Override
    public synchronized String getCreativeSkipReason() {
        // The superclass reason takes precedence, and assignCurrentAd, with its possible rotation,
        // runs only when that reason is null.
        String skipReason = super.getCreativeSkipReason();
        if (skipReason != null) {
            return skipReason;
        }
        ServeAdDisplayData adData = assignCurrentAd();
        return adData.getSkipReason();
    }

    public void hitImpression(ServeAdDisplayData adData) {
        // Forwards only the entry to the loader; the media and timestamps play no part.
        adLoader.hitImpression(adData.entry);
    }

    @Override
    public void preload(int preloadStage) {
        super.preload(preloadStage);
    }

    @Override
    public void init(int updateHandlerStage) {
        // The guard makes template evaluation and the first loader build happen once. Later
        // updates come through changeListener.
        if (!isInitialized()) {
            setNotifyUpdateHandler();

            super.init(updateHandlerStage);
            // Serializes the exposed provider data into a JSON template, which evaluation expands
            // and updateProviderData parses back.
            providerDataTemplate = gson.toJson(providerData);
            TemplateEngine.TemplateEvalResult paramResult = evaluateTemplateResult(providerDataTemplate, changeListener, paramTemplates);
            updateProviderData(paramResult);
        }
    }

    private synchronized void updateProviderData(TemplateEngine.TemplateEvalResult paramResult) {
        // Listener callbacks after termination are ignored, so no loader is created for a
        // terminated widget.
        if (isTerminated()) {
            return;
        }
        try {
            // The loader is dropped before throwing, and the catch below turns the message into
            // the ad's skip reason, e.g. "error creating ad loader: skipped by expression".
            if (paramResult.hasWarningsOrErrors() || paramResult.skipCreative) {
                setLoader(null);
                if (paramResult.skipCreative) {
                    throw new Exception("skipped by expression");
                } else {
                    throw new Exception(paramResult.buildErrorMessage("expression errors"));
                }
            }
            String json = paramResult.getOutput();

            // references to the hive and peexchange custom APIs by id 0 are redirected to customapi.1.0
            final String origJson = providerDataTemplate != null ? providerDataTemplate : gson.toJson(providerData);
            boolean hasWorkaround = false;
            String query = origJson;
            if (origJson.contains("customapi.hive.")) {
                query = query.replace("${@customapi.hive.0.", "${@customapi.1.0.");
                hasWorkaround = true;
            }
            if (origJson.contains("customapi.peexchange.")) {
                query = query.replace("${@customapi.peexchange.0.", "${@customapi.1.0.");
                hasWorkaround = true;
            }
            if (hasWorkaround) {
                // The rewritten template is evaluated without a listener and with a fresh template
                // list, so changes to it are not tracked. If this evaluation fails, the original
                // output is kept and the error is only logged.
                final TemplateEngine.TemplateEvalResult paramResultWithWorkarounds = evaluateTemplateResult(query, null, new ArrayList<TemplateEngine.ITemplate>());
                if (paramResultWithWorkarounds.hasWarningsOrErrors() || paramResultWithWorkarounds.skipCreative) {
                    logError("corrected ServeAd provider data evaluation failed: " + paramResultWithWorkarounds.buildErrorMessage("errors"), new Exception());
                } else {
                    json = paramResultWithWorkarounds.getOutput();
                }
            }

            if (StringUtils.isBlank(json)) {
                throw new Exception("provider data is missing");
            }
            ServeAdProviderData providerData = gson.fromJson(json, ServeAdProviderData.class);
            this.providerData = providerData;
            AppContext.logger().info("TESTING-AD", "ServeAd providerData parsed: vendor=" + (providerData.getVendor() != null ? providerData.getVendor().getId() : "null")
                    + ", fetchProtocol=" + providerData.getFetchProtocol()
                    + ", fetchParams=" + providerData.getFetchParams()
                    + ", prefetchProtocol=" + providerData.getPrefetchProtocol()
                    + ", prefetchParams=" + providerData.getPrefetchParams()
                    + ", configParams=" + providerData.getConfigParams());
            if (providerData.getVendor() == null) {
                throw new Exception("provider vendor is missing");
            }

            logVendor(providerData);

            // loaders are shared between widgets with the same key
            final String key = String.format("%s:%s:%s", Strings.md5(json), providerData.getVendor().getId(), gson.toJson(providerData.getConfigParams()));
            createLoader(key, providerData);

        } catch (Exception ex) {
            // Uses the exception itself as the text when it has no message.
            String errorText = "error creating ad loader: " + (ex.getMessage() != null ? ex.getMessage() : ex);
            logError(errorText, ex);
            // setLoader resets currentAd to the placeholder, so the error data must be assigned
            // after it or it would be overwritten.
            setLoader(null);
            currentAd = new ServeAdDisplayData(errorText);
        }
    }

    private void logVendor(ServeAdProviderData providerData) {
        final String vendorId = providerData.getVendor().getId();
        final String label = providerData.getVendor().getLabel();
        final String cacheKey = String.format("%s|%s|%s|%s", vendorId, label, providerData.getFetchProtocol(), providerData.getPrefetchProtocol());
        // Set.add returns true only the first time a key is seen, which limits logging to one line
        // per key.
        if (loggedServeAdVendors.add(cacheKey)) {
            logInfo("ServeAd vendor received: id=" + vendorId
                    + ", label=" + label
                    + ", fetchProtocol=" + providerData.getFetchProtocol()
                    + ", prefetchProtocol=" + providerData.getPrefetchProtocol()
            );
        }
    }

    /**
     * A null argument only releases the current loader. The child models are detached and
     * currentAd is reset before the old reference closes.
     */
    private synchronized void setLoader(Reference<ServeAdLoader> loaderRef) {
        if (adLoaderRef != null) {
            setModels(null);
            currentAd = new ServeAdDisplayData();
            adLoaderRef.close();
            adLoaderRef = null;
            adLoader = null;
        }
        // In createLoader the new reference is obtained before this method closes the old one.
        if (loaderRef != null) {
            adLoader = loaderRef.getValue();
            adLoaderRef = new ModelReference<>(getDisplayName() + ".loader", loaderRef);
            setModels(adLoader);
        }
    }

    private synchronized void createLoader(String key, ServeAdProviderData providerData) throws Exception {
        if (isTerminated()) {
            throw new Exception("terminated");
        }
        ScreenPlayerModel player = getPlayer();
        if (player == null) {
            throw new Exception("no screen");
        }

        // The factory is handed to the player's shared models together with SERVE_AD_LOADERS and
        // the key. It builds a loader for this widget's ad rectangle, initializes it at stage 1,
        // and starts updates when the player's updates are active.
        final SupplierEx<ServeAdLoader, Exception> loaderFactory = () -> {
            ServeAdLoader newLoader = new ServeAdLoader(player, providerData, getAdRect());
            newLoader.init(1);
            if (player.isUpdateActive()) {
                newLoader.activateUpdate();
            }
            return newLoader;
        };

        Reference<ServeAdLoader> loader = player.getSharedModels().getReference(SERVE_AD_LOADERS, key, loaderFactory);
        setLoader(loader);
    }

    public void terminate() {
        // Releases the loader reference before the superclass terminates.
        setLoader(null);
        super.terminate();
    }

    private Rect getAdRect() {
        // Computes, through the root widget, the screen rectangle for this widget's width and
        // height.
        Rect adRect = getRoot().getWidgetScreenRect(width, height);
        if (isLogDebug()) {
            logDebug("ServeAdLoader adRect: " + adRect);
        }
        return adRect;
    }
}
