/*
 * Tracks which listeners care about which creatives and the newest known modification time of each
 * creative, and carries those times across HTTP exchanges. Listener registrations are held in a
 * ContentListenerMap that indexes them both by listener and by creative key. Before a request,
 * addScreenHeaders sends the oldest known time per creative, merged on first use with times
 * persisted in a VolatileStore. After the response, processScreenHeaders reads the server's times,
 * merges them with listener times, persists the result and calls each listener whose creative has
 * become newer. All public methods synchronize on the dispatcher, so registration and header
 * handling never interleave.
 */
package com.evbetia.player.model;

import com.evbetia.player.app.store.VolatileStore;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ContentChangeDispatcher {

    final ScreenPlayerModel player;

    public ContentChangeDispatcher(ScreenPlayerModel player){
        this.player = player;
        // The store name is built from the player key, so each screen player keeps its own
        // persisted set of creative times.
        this.modifiedPreload = new VolatileStore(player.getAppContext(), "screen."+player.getKey()+".cntmod.vprop",true);
    }

    /**
     * isLoaded turns true only after processScreenHeaders gets past its early returns; until then
     * persisted times are merged into outgoing headers.
     */
    boolean isLoaded = false;
    /**
     * Starts true so the first response is processed even when it carries no data; add and remove
     * set it again.
     */
    boolean isListenersChanged = true;
    final VolatileStore modifiedPreload;

    public static int MAX_CONTENT_CREATIVES = 25;
    public static interface ContentChangeListener {
        void onChange(String creativeKey, Long lastModified);
    }

    public synchronized void addModifiedListener(ContentChangeListener listener, String creativeKey, long lastModified) throws Exception {

        if ( listeners == null ){
            listeners = new ContentListenerMap();
        }

        // The count is checked before the new creative is added and throws only when the existing
        // number of creatives is already above the limit.
        if( listeners.getCreativeCount() > MAX_CONTENT_CREATIVES ){
            throw new Exception("too many embedded or out of band creatives (limit: "+MAX_CONTENT_CREATIVES+")");
        }

        listeners.addListener(listener,creativeKey,lastModified);

        isListenersChanged = true;
    }

    public synchronized void removeModifiedListener(ContentChangeListener listener) {

        if( listeners != null ) {
            listeners.removeListener(listener);
            isListenersChanged = true;
        }

    }

    /**
     * Every pair ends with a comma; addScreenHeaders trims the last one after the loop.
     */
    private void appendHeaderContent(StringBuilder sb, String creative, long lastModified) {
        sb.append(creative);
        sb.append("=");
        sb.append(lastModified);
        sb.append(",");
    }

    /**
     * Sends, per creative, the smallest time known, so the server reports anything changed since
     * the oldest state any listener holds.
     */
    public synchronized void addScreenHeaders(HttpURLConnection conn ){

        final Map<String,Long> map;

        if(listeners == null || listeners.isEmpty()) {
            map = new HashMap<String, Long>();
        } else {
            map = listeners.getMinModifiedKeys();
        }

        // merging endpoint modification states from persistence
        if (!isLoaded) {
            // For each persisted key the lower value wins: listeners at a=150 and persisted a=100
            // send a=100.
            for( String key : modifiedPreload.getAll().keySet()) {

                long lastModified = modifiedPreload.getLong(key, 0);

                final Long modValue = map.get(key);

                if( modValue == null || lastModified < modValue){
                    map.put(key,lastModified);
                }
            }
        }

        // assemble header
        if (!map.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, Long> entry : map.entrySet()) {
                appendHeaderContent(sb, entry.getKey(), entry.getValue());
            }

            // Trims the trailing comma, e.g. "a=100,b=200," becomes "a=100,b=200"; the map is
            // non-empty here, so the length is at least one.
            sb.setLength(sb.length() - 1);

            conn.addRequestProperty("Cr-Content-If-Updated-Since", sb.toString());
        }

    }

    /**
     * Returns null when the header is missing, empty or only commas; otherwise returns the pairs
     * that parsed. A pair without "=" throws on keyValueSet[1] and, like a non-numeric value, is
     * reported as a warning and skipped, so "a=5,b=x" yields {a=5}.
     */
    private Map<String,Long> parseModHeaders(HttpURLConnection conn){

        String serverError = conn.getHeaderField("Cr-Content-Last-Updated-Err");

        if( serverError != null){
            player.dispatchWarning(serverError,new Exception("server error"));
        }

        String headerData = conn.getHeaderField("Cr-Content-Last-Updated");

        if(StringUtils.isEmpty(headerData)){
            return null;
        }

        String[] dataArr = headerData.split(",");

        if( dataArr.length == 0){
            return null;
        }

        // making content mutable map!
        Map<String, Long> map = new HashMap<String, Long>(dataArr.length);

        for(String data : dataArr){

            String[] keyValueSet = data.split("=");

            String creativeKey = keyValueSet[0];

            try {
                map.put(creativeKey, Long.parseLong(keyValueSet[1]));
            } catch (Exception e) {
                player.dispatchWarning("invalid timestamp value in '"+data+"'",e);
            }
        }

        return map;
    }

    /**
     * Merges server times with listener times, persists them and notifies listeners whose creative
     * is now newer than the time they registered with.
     */
    public synchronized void processScreenHeaders(HttpURLConnection conn ){

        Collection<ContentListenerMap.ContentModifiedListenerEntry> entries = (listeners != null) ? listeners.getListenerEntries() : Collections.<ContentListenerMap.ContentModifiedListenerEntry>emptyList();

        Map<String,Long> map = parseModHeaders(conn);

        // With no server data, work continues only on a first load that has listeners or persisted
        // values, or after listener changes; the map then starts empty and is filled from listener
        // times alone.
        if( map == null ) {
            if( isLoaded ) {
                if ( !isListenersChanged ) {
                    // no new response data is available, not a first load and listener changes are zero: cancel further execution
                    return;
                }
            } else {
                if ( entries.isEmpty() && modifiedPreload.isEmpty() ) {
                    // no creative data is known and no listeners exists: cancel further execution
                    return;
                }
            }

            map = new HashMap<String,Long>(entries.size());
        }

        // assembling full listener tree
        for (ContentListenerMap.ContentModifiedListenerEntry entry : entries ){

            Long modValue = map.get(entry.creativeKey);

            if( modValue == null || modValue < entry.lastModified ){
                map.put(entry.creativeKey,entry.lastModified);
            }
        }

        // The first processed response merges into the persisted values via putAll; later ones go
        // through assign.
        if( isLoaded ) {
            modifiedPreload.assign(map);
        } else {
            modifiedPreload.putAll(map);
        }

        // Listeners on a=100 and a=150 leave a=150 in the map, so the first is called with 150 and
        // its entry raised to 150; equal values trigger nothing.
        for (ContentListenerMap.ContentModifiedListenerEntry entry : entries ){

            Long modValue = map.get(entry.creativeKey);

            if( modValue != null && modValue > entry.lastModified ){
                entry.lastModified = modValue;
                entry.listener.onChange(entry.creativeKey,modValue);
            }
        }

        isLoaded = true;
        isListenersChanged = false;
    }

    /**
     * Reads only the persisted times written by processScreenHeaders, not listener registrations.
     */
    public synchronized long getModified(String creativeKey, long defaultValue){
        return modifiedPreload.getLong(creativeKey,defaultValue);
    }

    ContentListenerMap listeners;

    /**
     * Keeps each listener registered under one creative at a time, indexed by listener and by
     * creative with the listener's registration time.
     */
    static class ContentListenerMap {

        Map<ContentChangeListener, ContentModifiedListenerEntry> listeners =
                new HashMap<ContentChangeListener, ContentModifiedListenerEntry>();

        Map<String, Map<ContentChangeListener,Long>> listenersByCreative =
                new HashMap<String, Map<ContentChangeListener,Long>>();

        public void addListener(ContentChangeListener listener, String creativeKey, long lastModified){

            // Passing the new key keeps that creative's sub-map when it empties, so re-registering
            // under the same creative reuses it instead of dropping and recreating it.
            removeListener(listener, creativeKey);

            Map<ContentChangeListener,Long> subListeners = listenersByCreative.get(creativeKey);

            if( subListeners == null ) {
                subListeners = new HashMap<ContentChangeListener, Long>();
                listenersByCreative.put(creativeKey,subListeners);
            }

            subListeners.put(listener,lastModified);

            listeners.put(listener,new ContentModifiedListenerEntry(listener,creativeKey,lastModified));
        }

        private void removeListener(ContentChangeListener listener, String ignoreCreativeKey ) {

            final ContentModifiedListenerEntry entry = listeners.get(listener);

            if( entry  == null ){
                return;
            }

            listeners.remove(listener);

            final Map<ContentChangeListener,Long > subListeners = listenersByCreative.get(entry.creativeKey);

            subListeners.remove(listener);

            // Empty sub-maps are removed, so getCreativeCount counts only creatives that still
            // have listeners, except the one being re-registered.
            if( subListeners.isEmpty() && ! entry.creativeKey.equals(ignoreCreativeKey) ){
                listenersByCreative.remove(entry.creativeKey);
            }

        }

        public void removeListener(ContentChangeListener listener) {
            removeListener(listener, null);
        }

        int getCreativeCount() {
            return listenersByCreative.size();
        }

        boolean isEmpty() {
            return listeners.isEmpty();
        }

        /**
         * Builds the lowest registration time per creative; a creative whose sub-map is empty
         * keeps Long.MAX_VALUE and is left out.
         */
        Map<String, Long> getMinModifiedKeys() {

            Map<String,Long> map = new HashMap<String, Long>(listenersByCreative.size());

            for( Map.Entry<String,Map<ContentChangeListener,Long>> e : listenersByCreative.entrySet() ){

                long minValue = Long.MAX_VALUE;

                for( Long l : e.getValue().values() ){

                    if( l < minValue ){
                        minValue = l;
                    }
                }

                if( minValue != Long.MAX_VALUE ){
                    map.put(e.getKey(),minValue);
                }
            }

            return map;
        }

        Collection<ContentModifiedListenerEntry> getListenerEntries(){
            return listeners.values();
        }

        /**
         * lastModified is raised by processScreenHeaders after a notification, so the same change
         * is not reported twice.
         */
        static class ContentModifiedListenerEntry {
            public final ContentChangeListener listener;
            public final String creativeKey;
            private long lastModified;

            public ContentModifiedListenerEntry(ContentChangeListener listener, String creativeKey, long lastModified){
                this.listener = listener;
                this.creativeKey = creativeKey;
                this.lastModified = lastModified;
            }

        }
    }
}
