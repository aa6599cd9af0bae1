/*
 * Loads ads for one provider configuration through three child elements: a fetch element for the
 * next ad, a prefetch element refreshed hourly with media to download in advance, and a media
 * collection. The provider parses a fetch result into entries, and the first entry becomes
 * currentAd, reusing collection media with the same URL or creating and starting new media.
 * popCurrentAd hands the current ad to display, clears it when it cannot be shown, and schedules
 * the next fetch no sooner than 10 s after the last one started. The current-ad state is guarded
 * by updateSync, which the handlers and the scheduled task also lock.
 */
package com.evbetia.player.model.widget.servead.loader;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.collection.ModelList;
import com.evbetia.player.model.update.Http;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WebMedia;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.servead.ServeAdDisplayData;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.ServeAdPrefetchProvider;
import com.evbetia.player.model.widget.servead.provider.ServeAdProvider;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class ServeAdLoader extends ModelList<ServeAdLoader> {
    /**
     * Holds the ad entry, its media and the reason shown when nothing can be displayed; read and
     * written under updateSync.
     */
    AdLoadData currentAd=new AdLoadData();

    /**
     * Also serves as a marker: getSkipReason recognises its own waiting messages by this prefix
     * and rebuilds them.
     */
    public static final String pendingLoadReasonPrefix = "ad already queried recently";

    public long getFetchElapsed() {
        return TimeProvider.elapsedDiff(fetchElapsedTime);
    }

    public static class AdLoadData {
        ServeAdFetchEntry entry;
        WebMedia<?> media;
        private String skipReason="not loaded yet";

        public boolean isLoadComplete() {
            verifyMedia();
            // True when there is no entry or no media, since then nothing is left to wait for.
            return entry==null || media==null || media.isLoadComplete();
        }

        public boolean isCompletelyLoaded() {
            verifyMedia();
            return media==null || media.isCompletelyLoaded();
        }

        public boolean isLoadingElementsFinished() {
            verifyMedia();
            return media==null || media.isLoadingElementsFinished();
        }

        /**
         * Drops media that has been terminated and records why, so the ad is treated as missing by
         * every check and by popCurrentAd.
         */
        private void verifyMedia() {
            if (media!=null && media.isTerminated()) {
                skipReason="Unexpected error: media is terminated " + ((entry!=null)?entry.getAdId():"");
                media=null;
            }
        }
    }


    /**
     * Set by the scheduled task when a fetch starts; holds Long.MAX_VALUE before the first fetch.
     */
    long fetchElapsedTime=Long.MAX_VALUE;

	public static String getDisplayLabel(ServeAdProviderData adData) {
		final String label="Ad";
		// A null provider or vendor gives "Ad (empty)"; otherwise the result is "Ad." plus the
		// vendor label.
		if (adData==null || adData.getVendor()==null)
			return label+" (empty)";
		return label + '.' + adData.getVendorLabel();
	}

	/**
	 * 1*60*60*1000 = 3,600,000 ms, one hour, used as the prefetch refresh interval.
	 */
	private static final int PREFETCH_DEF_INTERVAL = 1*60*60*1000;

	final ScreenPlayerModel player;
	final String cachePrefix="serveAd/";

    public final Object updateSync=new Object();

    //Fetch
	final InternalElement fetch;
	final ServeAdFetchProvider fetchProvider;
	private final Rect adRect;

	//Prefetch
	final InternalElement prefetch;
	final WebMediaCollection media;
	final ServeAdPrefetchProvider prefetchProvider;

	final ServeAdProviderData providerData;

	final ServeAdProvider serveAdProvider=new ServeAdProvider();
	final ServeAdLoadHandlers.ServeAdScheduledFetchTask scheduledFetch=new ServeAdLoadHandlers.ServeAdScheduledFetchTask(this);

	public ServeAdLoader(ScreenPlayerModel player, ServeAdProviderData providerData, Rect adRect) throws Exception {
		// getDisplayLabel accepts null, so the super call succeeds before the null check below
		// throws.
		super(player,getDisplayLabel(providerData));
		this.player=player;
        this.adRect=adRect;

		if (providerData==null)
			throw new Exception("null provider data");

		this.providerData=providerData;
		String displayName=getDisplayLabel(providerData);

		// Ordered right after this loader; its cache name is "serveAd/" + ".media".
		media=new WebMediaCollection(displayName+".media", cachePrefix+".media", getOrder()+1, 10000) {
			@Override
			public String getDisplayName() {
				return super.getLabelPrefix();
			}
		};
		fetch=new InternalElement(displayName+".fetch");
		prefetch=new InternalElement(displayName+".prefetch");

		addModels(fetch,prefetch,media);

        // Providers are resolved before the setup calls because setupFetch and setupPrefetch
        // dereference them.
        fetchProvider  =providerData.hasFetch()? serveAdProvider.getFetch(providerData): null;
        prefetchProvider=providerData.hasPrefetch()? serveAdProvider.getPrefetch(providerData): null;

		// Prefetch is set up only together with fetch; without fetch, the skip reason explains why
		// no ad appears.
		if (providerData.hasFetch()) {
			setupFetch(providerData);
            if (prefetchProvider !=null)
				setupPrefetch(providerData);
        } else {
			currentAd.skipReason="no provider fetch configured";
		}
	}

	private void setupFetch(ServeAdProviderData providerData) throws Exception {
		CharSequence source=fetchProvider.getFetchSource(providerData, adRect);
		if (source!=null) {
			ServeAdLoadHandlers.ServeAdFetchHandler handler = new ServeAdLoadHandlers.ServeAdFetchHandler(this, fetch, source, "fetch");
			// The fetch is never served from cache, so each run asks the provider for a fresh ad.
			handler.setProhibitCache(true);
			fetch.setUpdateHandler(handler);
		} else {
			parent.dispatchWarning("no fetch source",null);
		}

		// Keeps the element with a handler when no fetch source was available.
		if (fetch.getUpdateHandler()==null) {
			fetch.setNotifyUpdateHandler();
		}
	}

	private void setupPrefetch(ServeAdProviderData providerData) throws Exception {
		if (providerData.hasPrefetch()) {
			CharSequence source=prefetchProvider.getPrefetchSource(providerData, adRect);
			if (source!=null) {
				ServeAdLoadHandlers.ServeAdPrefetchHandler handler=new ServeAdLoadHandlers.ServeAdPrefetchHandler(this, prefetch, source, "prefetch");
				prefetch.setUpdateHandler(handler);
				// Refreshes the prefetch list once an hour.
				handler.setUpdateInterval(PREFETCH_DEF_INTERVAL);
			} else {
				parent.dispatchWarning("no prefetch source "+ providerData.getVendor(),null);
			}
		} else {
				parent.dispatchWarning("no prefetch params",null);
		}

		if (prefetch.getUpdateHandler()==null) {
			prefetch.setNotifyUpdateHandler();
		}
	}

    public ServeAdDisplayData popCurrentAd() {
        ServeAdDisplayData data;
        synchronized (updateSync) {
            if (currentAd.entry!=null && currentAd.media!=null) {
                // The entry duration is in ms and the timeline takes seconds, e.g. 15000 becomes
                // 15.0.
                currentAd.media.setTimelineDuration(currentAd.entry.getDuration()/1000f);
            }

            long fetchElapsed=getFetchElapsed(); // The same fetchElapsed must be used below to calculate fetch delay
            int fetchDelay=getFetchDelay(fetchElapsed);
            long elapsedPopTime= TimeProvider.elapsedRealtime();

            getAppContext().getLogger().info("TESTING-AD", "ServeAd popCurrentAd: fetchElapsed=" + fetchElapsed + ", fetchDelay=" + fetchDelay + ", hasEntry=" + (currentAd.entry != null) + ", hasMedia=" + (currentAd.media != null) + ", skipReason=" + currentAd.skipReason);

            data = new ServeAdDisplayData(currentAd.entry, currentAd.media, currentAd.skipReason, fetchElapsedTime, elapsedPopTime);
            // While any element is still loading, the data is returned without clearing the ad or
            // scheduling, so the next pop sees the same state.
            if (currentAd.isLoadingElementsFinished()) {
                String lastSkipReason=currentAd.skipReason;

                if (currentAd.entry!=null && currentAd.media!=null) {
                    // A complete ad is kept and can be popped again until a fetch replaces it.
                    currentAd.skipReason = null;
                } else {
                    // new entry needed
                    updateCurrentAd(null);
                    // updateCurrentAd(null) nulls skipReason, so the reason is rebuilt from the
                    // value saved before it.
                    currentAd.skipReason = getSkipReason(lastSkipReason, fetchDelay);
                }
                // Example: a fetch started 3000 ms ago gives fetchDelay 7000, so the next fetch
                // runs 10 s after the previous one began.
                if (!scheduledFetch.isScheduled()) {
                    if (isLogTrace())
                        logTrace("scheduling fetch in " + fetchDelay + " ms");
                    scheduledFetch.scheduleIn(fetchDelay);
                }

            }
            if (isLogTrace()) {
                logTrace("popCurrentAd " + ToStringBuilder.reflectionToString(data) + " getSkipReason=" + data.getSkipReason());
            }
        }
        return data;
    }

    private static int getFetchDelay(long fetchElapsed) {
        // Elapsed 3000 gives 7000; elapsed 12000 or a negative value gives 0, meaning fetch at
        // once.
        if (fetchElapsed > 10000 || fetchElapsed < 0)
            return 0;
        return (int) (10000 - fetchElapsed);
    }

    private static String getSkipReason(String lastSkipReason, long fetchDelay) {
        // We can't just use current skip reason because this may be set from ServeAdFetchHandler.dispatchFailure
        if (StringUtils.isBlank(lastSkipReason) || lastSkipReason.startsWith(pendingLoadReasonPrefix)) {
            if (fetchDelay>0) {
                // Example: fetchDelay 7000 gives ceil(3000 / 1000) = 3, so the text reads "...,
                // next load in 3 sec".
                int delaySec=(int) Math.ceil((10000 - fetchDelay) / 1000f);
                return pendingLoadReasonPrefix+", next load in "+delaySec+" sec";
            } else {
                return pendingLoadReasonPrefix+", loading next ad";
            }
        } else {

            return lastSkipReason;
        }
    }

	public void hitImpression(ServeAdFetchEntry ad) {
		// The impression is sent on the update manager, off the caller's thread.
		getAppContext().getUpdateManager().execute(new ImpressionTask(this, ad.getImpressionUrl()));
	}

	public static class ImpressionTask implements Runnable {
		final CharSequence impressionUrl;
		final ServeAdLoader adLoader;

		public ImpressionTask(ServeAdLoader adLoader, String impressionUrl) {
			this.impressionUrl=impressionUrl;
			this.adLoader=adLoader;
		}

		@Override
		public void run() {
			try {
				CharSequence source = impressionUrl;
				adLoader.getAppContext().getLogger().debug(this, "hitting impression " + source);
				Http.HttpResponse response = Http.hit(adLoader.player.getAppContext(), source);
				// A non-200 response and any exception both end as player warnings; nothing is
				// rethrown to the update manager.
				if (response.responseCode != 200) {
					adLoader.player.dispatchWarning(String.format(Locale.getDefault(), "Impression submit responded with HTTP %d %s", response.responseCode, response.responseMessage),
							new Exception("impression skipped"));
				}
			} catch (Exception ex) {
				adLoader.player.dispatchWarning("Impression submit error " + (ex.getMessage() != null ? ex.getMessage() : ex), ex);
			}
		}
	}

	@Override
	public void init(int order) {
		// Guards against a second initialization; the notify handler is set before the children
		// are initialized.
		if (!isInitialized()) {
			setNotifyUpdateHandler();
			super.init(order);
		}
	}


	@Override
	public void terminate() {
		super.terminate();
		// Cancels the pending fetch after the model is terminated; run also checks isTerminated in
		// case it is already executing.
		scheduledFetch.terminate();
	}

    public void setSkipReason(String message) {
        synchronized (updateSync) {
            // A failure replaces the reason only when no complete ad is held; otherwise the loaded
            // ad stays displayable and the error text is cleared.
            if (currentAd.entry==null || currentAd.media==null) {
                updateCurrentAd(null);
                currentAd.skipReason=message;
                setErrorText(message);
            } else {
                // We may have loaded ad and failed to load next one.
                setErrorText(null);
            }
        }
    }

    public void updateCurrentAd(ServeAdFetchEntry entry) throws IllegalArgumentException {
        synchronized (updateSync) {
            currentAd.entry=entry;
            // Reset before validation, so if validation throws, the entry stays set with null
            // media and popCurrentAd treats the ad as missing.
            currentAd.skipReason=null;
            currentAd.media=null;

            if (entry!=null) {

                // Validate entry attributes

                String url=entry.getMediaUrl();
                if (StringUtils.isBlank(url)) {
                    throw new IllegalArgumentException("media url is empty");
                }

                MediaType mediaType =entry.getMediaType();
                if (!mediaType.isImageOrVideo()) {
                    throw new IllegalArgumentException("media type is not supported");
                }

                // Check if this media is downloaded already

                boolean isMediaFetched;
                // Prefetched or earlier fetched media is found in the collection by URL.
                WebMedia<?> adMedia = (WebMedia<?>) media.getItemByUrl(url);
                if (adMedia!=null) {
                    isMediaFetched=true;
                } else {
                    isMediaFetched=false;
                }

                // Create and start loading of the new media if required

                if (!isMediaFetched || !adMedia.getMediaType().isImageOrVideo()) {
                    adMedia=WebMedia.createMedia(getDisplayName()+ ' '+url, url, mediaType, cachePrefix);
                    media.replaceMediaItem(adMedia);
                    initMedia(adMedia);
                    // A media miss means the prefetch list is stale, so prefetch is rerun, but
                    // only when it is not already loading.
                    if (!isMediaFetched && prefetch.isLoadComplete()) {
                        // the fetched media is not among the prefetched items, refresh prefetch
                        logTrace("fetched ad media is not prefetched, triggering prefetch");
                        prefetch.runUpdate();
                    }
                }

                currentAd.media=adMedia;

                if (isLogDebug())
                    logDebug("new ad entry " + adMedia.getDisplayLabel());
                else if (isLogTrace())
                    logDebug("new ad entry " + adMedia.getDisplayLabel()+" "+ToStringBuilder.reflectionToString(entry));
            }
        }
    }

    public void onFetchComplete(String rawContent) {
        synchronized (updateSync) {
            if (fetchProvider!=null) {
                try {
                    // Parse errors, and IllegalArgumentException from updateCurrentAd, land in the
                    // catch below.
                    List<ServeAdFetchEntry> adEntries=fetchProvider.parseFetchResult(rawContent, providerData);
                    // only the first ad is used
                    if (!adEntries.isEmpty()) {
                        updateCurrentAd(adEntries.get(0));
                        if (isLogTrace())
                            logTrace("onFetchComplete: got ad "+currentAd.entry.getDuration()+"ms "+currentAd.entry.getMediaUrl());
                    } else {
                        setSkipReason("no ad from provider at this moment");
                        if (isLogTrace())
                            logTrace("onFetchComplete: no fetch entries");
					}
				} catch (Exception ex) {
					String msg = ex.getMessage();
					if (msg == null)
						msg = ex.toString();
					// Keeps a displayable ad when the next fetch fails; otherwise the exception
					// text becomes the skip reason.
					if (currentAd.entry==null || currentAd.media==null) {
						updateCurrentAd(null);
						currentAd.skipReason = msg;
					} else {
						// We had something to display and now failed to fetch next ad
						setErrorText(null);
					}
				}
            }
        }
    }

    public void onPrefetchComplete(String rawContent) throws UpdateException {
        synchronized (updateSync) {
            if (prefetchProvider !=null)
                try {
                    List<ServeAdPrefetchEntry> adEntries= prefetchProvider.parsePrefetchResult(rawContent, providerData);
                    updatePrefetchMedia(adEntries);
                } catch (Exception ex) {
                    // Parse and media errors are wrapped so the prefetch handler reports them as
                    // update failures.
                    throw new UpdateException(ex);
                }
        }
    }

    private void updatePrefetchMedia(List<ServeAdPrefetchEntry> entries) {
		Exception lastError=null;
        List<WebMedia<?>> newMedia=new ArrayList<>();
        // A failing entry does not stop the others; only the last error is reported.
        for (ServeAdPrefetchEntry entry: entries) {
			try {
				WebMedia<?> prefetchMedia=createAdMedia(entry.getMediaUrl(), entry.getMediaType());
				newMedia.add(prefetchMedia);
			} catch (Exception ex) {
				lastError=ex; // continue prefetch for other entries
			}
		}
		if (lastError!=null) {
			dispatchWarning("prefetch error", lastError);
		}
        media.updateMediaItems(newMedia, true);
        // Downloads start only while the player is updating and this loader is live; otherwise
        // only the item list changes.
        if (player.isUpdateActive() && !isTerminated()) {
            media.runItemsUpdate();
        }
    }

    public WebMedia<?> createAdMedia(String url, MediaType mediaType) {
        // The name joins the vendor label and the URL's file name, shortened in the middle to 22
        // characters.
        return WebMedia.createMedia(
                Strings.ellipsisMiddle(providerData.getVendorLabel()+" "+ FilenameUtils.getName(url),22),
                url, mediaType, cachePrefix
        );
    }

	private void initMedia(WebMedia<?> media) {
		// Marked as accessed even before initialization; init and runUpdate run only once this
		// loader is initialized, using its order.
		media.markAccessed();
		if (isInitialized()) {
			media.init(getOrder());
			media.runUpdate();
		}
	}

	@Override
	public boolean isLoadingElementsFinished() {
        synchronized (updateSync) {
			// Done only when fetch, prefetch and the current ad's media have all finished loading.
			return fetch.isLoadingElementsFinished()
					&& prefetch.isLoadingElementsFinished()
                    && currentAd.isLoadingElementsFinished();
        }
	}

	@Override
	public void resetFailedDownloads() {
		// Only media downloads are reset; fetch and prefetch keep their state.
		if (media!=null)
			media.resetFailedDownloads();
		// not going to retry fetch/prefetch
	}

	@Override
	public boolean retryFailedDownloads() {
		if (media!=null)
			return media.retryFailedDownloads();
        // not going to retry fetch/prefetch
        return false;
	}

	@Override
	public boolean isCompletelyLoaded() {
        synchronized (updateSync) {
			return fetch.isCompletelyLoaded()
					&& prefetch.isCompletelyLoaded()
                    && currentAd.isCompletelyLoaded();
        }
	}

	@Override
	public void markAccessed() {
		media.markAccessed();
		prefetch.markAccessed();
		// fetch is not marked, it has no cache
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		super.getLoadingElements(loadingList);
	}

}
