/*
 * A WebMediaCollection whose items advance by each item's own timeline duration. Items cannot be
 * built from URLs and must be supplied some other way.
 */
package com.evbetia.player.model.widget.ftp;

import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.List;

public class FtpMediaCollection extends WebMediaCollection {
    public FtpMediaCollection(String collId, String groupId, int groupSize, int shortDuration) {
        super(collId, groupId, groupSize, shortDuration);
        // Lets video items that set a timeline duration from their file control how long they are
        // shown.
        getIterator().setUseTimelineDurations(true);
    }

    @Override
    public synchronized void setUrls(List<CharSequence> urls) {
        // URL-based filling is rejected, because an FTP item needs connection and entry data that
        // a URL does not carry.
        throw new RuntimeException("setUrls is not supported");
    }

    @Override
    public WidgetModel<?> createMediaItem(CharSequence url) {
        throw new RuntimeException("createMediaItem(url) is not supported");
    }
}
