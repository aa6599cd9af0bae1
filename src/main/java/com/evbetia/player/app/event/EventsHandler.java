/*
 * Routes incoming events to the playlist item that should play in response, using one
 * EventPlaylistIems index per event type. setScreenModel rebuilds the indexes from every playlist
 * on the screen, and setPlaylistPresenter supplies the receiver. onEvent reports whitelisted
 * events, picks the least-triggered matching item across the given types and passes it to the
 * presenter. onTrigger is the only path here that raises a count. The screen model and the
 * presenter are both held weakly, so either can vanish and make events fall through.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.remote.RemoteEventsProvider;
import com.evbetia.player.app.service.events.models.RemoteEvent;
import com.evbetia.player.app.service.events.models.RemoteEventData;
import com.evbetia.player.model.PlaylistModel;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.IPlaylistPresenter;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.Pair;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class EventsHandler extends Loggable {

    /**
     * Event names reported to the presenter with a count of 1 as they arrive, independent of
     * whether any item matches.
     */
    private static final Set<String> IMMEDIATE_REPORT_EVENTS_WHITELIST = CollectionsUtil.immutableSet(new String[]{
            "RFID:RST",
            "RFID:HND",
            "RFID:3."});

    private WeakReference<ScreenPlayerModel> screenModelRef = new WeakReference<>(null);

    private WeakReference<IPlaylistPresenter> playlistPresenterReference = null;

    /**
     * Maps each event type to its trigger-count index. registerPlaylistItems rebuilds it, and the
     * synchronized methods read or update it.
     */
    HashMap<String, EventPlaylistIems> eventsToPlaylistItems = new HashMap<>();

    /**
     * The application's instance (the Koin single).
     */
    public static EventsHandler getInstance() {
        return KoinJavaComponent.get(EventsHandler.class);
    }

    public boolean onRemoteEvent(RemoteEvent remoteEvent) {
        RemoteEventData remoteEventData = remoteEvent.getData();

        // Missing event data means no creative key and no parameters, so any item bound to the
        // event name can be chosen.
        String creativeKey = remoteEventData == null ? null : remoteEventData.getCreativeKey();
        Map<String, Object> predicates = remoteEventData == null ? null : remoteEventData.getCreativeParams();

        return onEvent(Collections.singletonList(remoteEvent.getName()), creativeKey, predicates);
    }

    public boolean onEvent(List<String> eventTypes) {
        return onEvent(eventTypes, null, null);
    }

    public boolean onEvent(List<String> eventTypes, String creativeKey) {
        return onEvent(eventTypes, creativeKey, null);
    }

    private boolean onEvent(List<String> eventTypes, String creativeKey, Map<String,Object> eventData) {

        if(isLogDebug()){
            logDebug("onEvent: " + StringUtils.join(eventTypes, ","));
        }

        IPlaylistPresenter presenter = tryGetPlaylistPresenter();

        // With no live presenter, nothing is reported and no item is selected, so no index is
        // pruned or reset either.
        if (presenter == null) {
            return false;
        }

        // Reporting happens before selection, and its flag goes to the presenter with the trigger.
        // The flag is true if any type in the list is whitelisted.
        boolean eventReported = reportEventIfNeeded(eventTypes, presenter);

        PlaylistItemTrigger playlistItemTrigger = getPlaylistItemToTrigger(eventTypes, creativeKey, eventData);

        if (playlistItemTrigger != null) {

            if (creativeKey != null) {
                playlistItemTrigger.setForced(true);
            }

            presenter.onEvent(playlistItemTrigger, eventReported);

            return true;
        } else if(creativeKey != null ){
            // A named creative with no match is logged as a warning and, if notifications are on
            // and the screen model is still alive, shown as a notification. Anonymous misses
            // return false silently.
            ScreenPlayerModel player = screenModelRef.get();

            String msg = String.format("no event entry for creative=%s, events=%s", creativeKey, "" + eventTypes);
            logWarning(msg);

            if(null != player && player.getAppContext().getSharedStore().isNotifyOn()){
                player.dispatchNotification(msg);
            }

            return false;
        }

        return false;
    }

    private boolean reportEventIfNeeded(List<String> eventTypes, IPlaylistPresenter presenter) {
        boolean eventReported = false;

        // Every whitelisted type in the list is reported, not just the first.
        for (String eventType : eventTypes) {

            if (IMMEDIATE_REPORT_EVENTS_WHITELIST.contains(eventType)) {
                presenter.reportEvent(eventType, 1L);
                eventReported = true;
            }
        }
        return eventReported;
    }

    public boolean onRemoteEvent(List<String> eventTypes) {
        logInfo("EventsHandler - onRemoteEvent - eventTypes: " + eventTypes);

        // Types are concatenated with no separator, so ["A", "B"] becomes "AB", the single key
        // handed to RemoteEventsProvider.
        String eventType = StringUtils.join(eventTypes, "");

        boolean isRemoteEventsEnabled  = AppContext.getInstance().getSharedStore().isPrefUseRemoteEventsIntegration();

        if(isRemoteEventsEnabled) {
            RemoteEventsProvider eventsProvider = new RemoteEventsProvider(eventType);

            logInfo("EventsHandler - onRemoteEvent - remoteEventsExecutor execute");
            AppContext.getInstance().getRemoteEventsExecutor().execute(eventsProvider);
        }

        // Returns false whether or not the work was submitted.
        return false;
    }

    public PlaylistItemTrigger getPlaylistItemToTrigger(List<String> eventTypes) {
        return this.getPlaylistItemToTrigger(eventTypes, null, null);
    }

    public synchronized PlaylistItemTrigger getPlaylistItemToTrigger(List<String> eventTypes, String creativeKey, Map<String, Object> eventData) {
        long minTriggers = 0;
        PlaylistItemTrigger result = null;

        for (String eventType : eventTypes) {
            if (eventsToPlaylistItems.containsKey(eventType)) {

                Pair<Long, PlaylistItem<?>> playlistItemPair = eventsToPlaylistItems.get(eventType).getMinPlaylistItem(creativeKey);

                // Strict less-than keeps the earlier event type on a tie. E.g. types [A, B] with
                // minimum counts 3 and 1 yield B at count 1, while counts 2 and 2 keep A. Every
                // listed type is still queried, so each index gets its daily reset and pruning.
                if (playlistItemPair != null && (result == null || playlistItemPair.first < minTriggers)) {
                    minTriggers = playlistItemPair.first;

                    result = new PlaylistItemTrigger(playlistItemPair.second, eventType, eventData, playlistItemPair.first);

                    ScreenPlayerModel player = screenModelRef.get();

                    if (player != null) {
                        // A per-event transition from the shared store is attached only when one
                        // is configured and the screen model is still reachable.
                        TransitionConf eventTransitionConf = player.getAppContext().getSharedStore().getEventTransitionConf(eventType);

                        if (eventTransitionConf != null) {
                            result.setTransitionConf(eventTransitionConf);
                        }
                    }
                }
            }
        }

        return result;
    }

    public synchronized void onTrigger(PlaylistItemTrigger playlistItemTrigger) {
        if (isLogDebug()){
            logDebug("onTrigger: " + playlistItemTrigger);
        }

        // Unknown event types are ignored. Otherwise the item moves from its recorded count bucket
        // to the next one.
        EventPlaylistIems eventItems = eventsToPlaylistItems.get(playlistItemTrigger.getEventType());

        if (eventItems != null) {
            eventItems.incrementTriggerAmount(playlistItemTrigger);
        }
    }

    public synchronized void registerPlaylistItems(ScreenPlayerModel screenPlayerModel) {
        // Clearing first leaves no entries from a replaced screen, and a null model leaves the map
        // empty.
        clearRegisteredPlaylistItems();

        if (screenPlayerModel != null) {
            for (PlaylistModel playlistModel : screenPlayerModel.getScreen().getPlaylists()) {
                for (PlaylistItem<?> playlistItem : playlistModel.getPlaylistItems()) {
                    registerPlaylistItem(playlistItem);
                }
            }
        }
    }

    public void registerPlaylistItem(PlaylistItem<?> playlistItem) {
        // Each item is added at count 0 under every event type it lists. Items with a null or
        // empty list are skipped.
        if (playlistItem.getEventTypesList() != null && !playlistItem.getEventTypesList().isEmpty()) {
            for (String eventType : playlistItem.getEventTypesList()) {
                if (!eventsToPlaylistItems.containsKey(eventType)) {
                    eventsToPlaylistItems.put(eventType, new EventPlaylistIems(eventType));
                }
                EventPlaylistIems eventItems = eventsToPlaylistItems.get(eventType);
                eventItems.addPlaylistItem(playlistItem);
            }
        }
    }

    public synchronized void clearRegisteredPlaylistItems() {
        eventsToPlaylistItems.clear();
    }

    public void setScreenModel(ScreenPlayerModel screenPlayerModel) {
        // Registration is rebuilt on every call, which also resets all trigger counts to zero.
        this.screenModelRef = new WeakReference<>(screenPlayerModel);

        registerPlaylistItems(screenPlayerModel);
    }

    public void setPlaylistPresenter(IPlaylistPresenter playlistPresenter) {
        // A null presenter clears the reference, so later events return false.
        if (playlistPresenter != null) {
            this.playlistPresenterReference = new WeakReference<>(playlistPresenter);
        } else {
            playlistPresenterReference = null;
        }
    }

    private IPlaylistPresenter tryGetPlaylistPresenter() {
        return playlistPresenterReference == null ? null : playlistPresenterReference.get();
    }
}
