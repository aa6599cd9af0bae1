/*
 * Cursor over an ordered list of widget items. It steps forward and back, jumps to an index, and
 * syncs to a clock-based position. It also has a switch for using timeline durations.
 */
package com.evbetia.player.model.widget.base;

/**
 * Walks the items of a slideshow-like widget.
 */
public interface IWidgetModelIterator {
    WidgetModel<?> next();

    WidgetModel<?> previous();

    boolean hasNext();

    int getCurrentIndex();

    void resetIndex();

    /**
     * Moves to the item that plays at time in a round started at roundStartDaily.
     *
     * @return the time left of the found item, null when nothing was found
     */
    Long seekToSync(long roundStartDaily, long time, boolean isTrace);

    int currentDuration();

    boolean isUseTimelineDurations();

    void setUseTimelineDurations(boolean useTimelineDurations);

    boolean seekToIndex(int index);

    boolean isLastItem();
}
