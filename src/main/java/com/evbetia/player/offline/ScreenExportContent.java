/*
 * addScreenJson and addPlaylistJson may be called in any order, and getPlaylistItems joins their
 * results only at the end, so it should follow all adds. Screens contribute only their playlist
 * keys, and playlists contribute their items, keyed by playlistKey.
 */
package com.evbetia.player.offline;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.util.Strings;
import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the screens and playlists of a screen pack (.nvscr), written in the offline screen's own
 * JSON form: a screen lists its playlists by playlistKey, a playlist has a playlistKey and its
 * playlistItems. getPlaylistItems gives the items of the screens' playlists in screen order (all
 * playlists in pack order when the pack has no screen), each playlist sorted by orderKey.
 */
class ScreenExportContent {
    private final Gson gson = Strings.GSON;
    private final List<String> screenPlaylistKeys = new ArrayList<String>();
    private final Map<String, PlaylistOfflineVO> playlists = new LinkedHashMap<String, PlaylistOfflineVO>();

    public ScreenExportContent(IAppContext appContext) {
    }

    public void addScreenJson(InputStream in) throws IOException {
        // Reads the whole stream as UTF-8 text; malformed JSON makes Gson throw.
        ScreenOfflineVO screen = gson.fromJson(IOUtils.toString(in, StandardCharsets.UTF_8), ScreenOfflineVO.class);
        if (screen != null && screen.playlists != null) {
            for (PlaylistOfflineVO playlist : screen.playlists) {
                if (playlist != null && playlist.playlistKey != null) {
                    // Keys keep screen order and may repeat, so a playlist named on two screens,
                    // or twice on one, is output each time.
                    screenPlaylistKeys.add(playlist.playlistKey);
                }
            }
        }
    }

    public void addPlaylistJson(InputStream in) throws IOException {
        PlaylistOfflineVO playlist = gson.fromJson(IOUtils.toString(in, StandardCharsets.UTF_8), PlaylistOfflineVO.class);
        if (playlist != null && playlist.playlistItems != null) {
            // A playlist without items is dropped. A repeated key replaces the earlier playlist
            // but keeps its first position in the LinkedHashMap.
            playlists.put(playlist.playlistKey, playlist);
        }
    }

    public Collection<PlaylistItemDTO> getPlaylistItems() {
        List<PlaylistItemDTO> result = new ArrayList<PlaylistItemDTO>();
        // With no screen keys, all playlists are used in insertion order; otherwise playlists that
        // no screen names are left out.
        Collection<String> keys = screenPlaylistKeys.isEmpty() ? playlists.keySet() : screenPlaylistKeys;
        for (String key : keys) {
            PlaylistOfflineVO playlist = playlists.get(key);
            // A screen key with no loaded playlist is skipped.
            if (playlist == null) {
                continue;
            }
            List<PlaylistItemDTO> items = new ArrayList<PlaylistItemDTO>(playlist.playlistItems);
            Collections.sort(items, new Comparator<PlaylistItemDTO>() {
                @Override
                public int compare(PlaylistItemDTO a, PlaylistItemDTO b) {
                    // Items without orderKey sort last, and Collections.sort is stable, so ties
                    // keep their JSON order. Example: keys 3, null, 1 come out as 1, 3, null.
                    long ao = a.orderKey != null ? a.orderKey : Long.MAX_VALUE;
                    long bo = b.orderKey != null ? b.orderKey : Long.MAX_VALUE;
                    return Long.compare(ao, bo);
                }
            });
            result.addAll(items);
        }
        return result;
    }
}
