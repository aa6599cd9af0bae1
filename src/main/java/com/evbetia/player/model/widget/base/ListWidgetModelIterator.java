/*
 * Walks a list of widget models in order, skipping those with a creative skip reason. At the ends
 * it wraps around, stays put when looping is off, or reshuffles the list when shuffle is on. It
 * also gives each item's play time and can seek to the item that should be playing now in a daily
 * schedule that repeats the whole list from a fixed time of day. The items and itemIndex are
 * shared state, and most methods that touch them are synchronized.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.ntp.ClockTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListWidgetModelIterator extends Loggable implements IWidgetModelIterator
{
    /**
     * Shortest play time in milliseconds; timeline durations below it fall back to
     * defaultDuration, and seekToSync uses it both to reject short rounds and to skip short
     * remainders.
     */
    static final int MIN_SLIDE_DURATION = 3000;
    
    static final long DAY_MILLIS = 1000L * 60 * 60 * 24;
    
    int defaultDuration = MIN_SLIDE_DURATION;
    
    List<? extends WidgetModel<?>> items = Collections.emptyList();
    /**
     * -1 means no item has been chosen yet, so the next forward call starts at the first valid
     * item.
     */
    int itemIndex = -1;
    boolean useTimelineDurations = false;
    boolean isLoopEnabled = true;
    boolean shuffle = false;
    
    public ListWidgetModelIterator(boolean useTimelineDurations)
    {
        super();
        this.useTimelineDurations = useTimelineDurations;
    }
    
    public ListWidgetModelIterator(ListWidgetModelIterator itemIterator)
    {
        defaultDuration = itemIterator.defaultDuration;
        // Copies the list so that shuffling this iterator does not reorder the source iterator's
        // items; the shuffle flag is not copied.
        items = new ArrayList<WidgetModel<?>>(itemIterator.items);
        itemIndex = itemIterator.itemIndex;
        useTimelineDurations = itemIterator.useTimelineDurations;
        isLoopEnabled = itemIterator.isLoopEnabled;
    }
    
    public ListWidgetModelIterator(int duration) 
    {
        super();
        this.defaultDuration = duration;
    }
    
    public synchronized void setItems(List<? extends WidgetModel<?>> items)
    {
        // The list is kept by reference, so a later shuffle reorders the caller's list in place.
        this.items = items;
    }
    
    public synchronized void setItems(List<? extends WidgetModel<?>> items, int index)
    {
        this.items = items;
        if (!items.isEmpty())
            itemIndex = index;
        else
            itemIndex = -1;
    }
    
    public void setShuffle(boolean shuffle)
    {
        this.shuffle = shuffle;
    }
    
    @Override
    public synchronized boolean hasNext()
    {
        // With looping on, this becomes false at the last valid item; with looping off, it stays
        // true for any non-empty list.
        return !items.isEmpty() && (!isLoopEnabled || !isLastItem());
    }
    
    @Override
    public synchronized int getCurrentIndex()
    {
        return itemIndex;
    }
    
    @Override
    public synchronized void resetIndex()
    {
        itemIndex = -1;
    }
    
    @Override
    public synchronized Long seekToSync(long roundStartDaily, long time, boolean isTrace)
    {
        long fullRoundDuration;
        {
            // A round is the sum of every item's duration, skipped ones included; rounds under
            // 3000 ms are refused and the index is reset.
            fullRoundDuration = 0;
            for (int i=0; i<items.size(); ++i)
                fullRoundDuration += getDuration(i);
            if (items.isEmpty() || fullRoundDuration < MIN_SLIDE_DURATION) {
                itemIndex = -1;
                if(isTrace) logInfo("[NTP] seekToSync skip " + ((items.isEmpty())? "no items" : "duration " + fullRoundDuration + " is less than 3s"));
                return null;
            }
        }
        
        // Both times are reduced to milliseconds into the day, because the schedule repeats daily.
        final long timeDaily = time % DAY_MILLIS;
        roundStartDaily = roundStartDaily % DAY_MILLIS;

        final long playedDyration;
        // Time since the round started, wrapped across midnight: a start at 23:00 and a current
        // time of 01:00 give 2 hours.
        if(timeDaily > roundStartDaily)
            playedDyration = timeDaily - roundStartDaily;
        else if(timeDaily < roundStartDaily)
            playedDyration = DAY_MILLIS - ( roundStartDaily - timeDaily );
        else 
            playedDyration = 0;
        
        // With durations 5000, 4000 and 6000 the round is 15000; 37000 ms played gives 7000 ms
        // into the current round, which started at offset 30000.
        final long sinceRoundStart = playedDyration % fullRoundDuration;
        final long roundStartOffset = playedDyration - sinceRoundStart;
        
        int curItemIndex = -1;
        int curItemDuration;
        int itemFinishRoundOffset = 0;
        // Adds durations until the running total passes the position in the round; in the example,
        // item 1 ends at 9000.
        while(itemFinishRoundOffset <= sinceRoundStart)
        {
            curItemIndex++;
            curItemDuration = getDuration( curItemIndex );
            itemFinishRoundOffset += curItemDuration;
        }
        long roundDelta = itemFinishRoundOffset - sinceRoundStart;
        // In the example only 2000 ms of item 1 remain, under 3000, so the choice moves to item 2,
        // which ends at 15000; after the last item it wraps to 0 and the end offset goes past the
        // round length.
        if(roundDelta < MIN_SLIDE_DURATION)
        {
            logDebug("[NTP] remaining round " + roundDelta + " is too short, skipping to next item");
            
            curItemIndex++;
            if(curItemIndex >= items.size() )
                curItemIndex = 0;

            curItemDuration = getDuration( curItemIndex );
            itemFinishRoundOffset += curItemDuration;
        }
        
        final int oldItemIndex = this.itemIndex;
        // Set one below the chosen item, so that a following forward next() steps onto it when
        // those items are valid.
        this.itemIndex = curItemIndex - 1;
        
        // In the example the result is time + 8000, the moment item 2 ends at 45000 ms into the
        // schedule.
        final long itemFinishTime = calculateFinishTime(time, timeDaily, roundStartDaily, roundStartOffset, itemFinishRoundOffset);

        if(isTrace)
        {
            logInfo("[NTP] seekToSync(roundStart=" + ClockTime.formatLogTime(roundStartDaily) + ", time=" + ClockTime.formatLogTime(time) + ") " + getItemsTraceStr());
            logInfo("[NTP] seekToSync "
                    + " itemIndex=" + this.itemIndex 
                    + " oldItemIndex=" + oldItemIndex
                        + " itemFinishTime=" + ClockTime.formatLogTime(itemFinishTime) 
                        + " timeDaily=" + ClockTime.formatLogTime(timeDaily) 
                        + " roundStartDaily=" + ClockTime.formatLogTime(roundStartDaily) 
                        + " roundStartOffset=" + ClockTime.formatLogTime(roundStartOffset) 
                        + " itemFinishRoundOffset=" + ClockTime.formatLogTime(itemFinishRoundOffset)
                        + " sinceRoundStart=" + ClockTime.formatLogTime(sinceRoundStart)
                        + " playedDyration=" + playedDyration
                        + " roundDelta=" + roundDelta);
        }
        
        return itemFinishTime;
    }
    
    public String getItemsTraceStr()
    {
        StringBuilder logstr = new StringBuilder("");
        logstr.append(items.size() + " items [");
        for(int i=0; i<items.size();++i)
        {
            logstr.append(getDuration(i));
            logstr.append(", ");
        }
        logstr.append("]");
        
        return logstr.toString();
    }

    /**
     * Rebuilds the absolute round start from the daily values, going back one day when the start
     * time of day is later than now, then adds the round and item offsets.
     */
    public static long calculateFinishTime(final long time, final long timeDaily, final long roundStartDaily, final long roundStartOffset,
            final long itemFinishRoundOffset)
    {
        final long roundStartTime;
        if(timeDaily > roundStartDaily)
            roundStartTime = time - timeDaily + roundStartDaily;
        else if(timeDaily < roundStartDaily)
            roundStartTime = time - timeDaily + roundStartDaily - DAY_MILLIS;
        else
            roundStartTime = time;
        
        final long itemFinishTime = roundStartTime + roundStartOffset + itemFinishRoundOffset;
        return itemFinishTime;
    }
    
    @Override
    public synchronized WidgetModel<?> next()
    {
        return next(true);
    }
    
    @Override
    public synchronized WidgetModel<?> previous()
    {
        return next(false);
    }
    
    public synchronized WidgetModel<?> next(boolean forward)
    {
        // Moves by position among valid items only, so skipped items are never returned.
        final List<Integer> validIndices = listValidIndices();
        if (validIndices.isEmpty())
            return null;
        // An index that is unset or points at an item that is no longer valid restarts at the
        // first valid item going forward, or at the last going backward.
        if (!validIndices.contains(itemIndex))
        {
            itemIndex = (forward ? validIndices.get(0) : validIndices.get(validIndices.size() - 1));
            return items.get(itemIndex);
        }
        final int current = validIndices.indexOf(itemIndex);
        final boolean isOnEdge = (forward ? current == (validIndices.size() - 1) : current == 0);
        if (isOnEdge)
        {
            // With looping off, the end item is returned again and the index stays where it is.
            if (!isLoopEnabled)
                return items.get(itemIndex);
            if (shuffle)
            {
                // Reorders the list in place and restarts from the first valid item of the new
                // order.
                Collections.shuffle(items);
                itemIndex = -1;
                return next(forward);
            }
        }
        // Adding the count before the modulo keeps a backward step from position 0 non-negative,
        // so it wraps to the last valid item.
        final int newI = (forward ? current + 1 : current - 1 + validIndices.size()) % validIndices.size();
        itemIndex = validIndices.get(newI);
        return items.get(itemIndex);
    }
    
    @Override
    public synchronized int currentDuration()
    {
        return getDuration(itemIndex);
    }

    private List<Integer> listValidIndices()
    {
        List<Integer> validIndices = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i)
            if (isItemValid(items.get(i)))
                validIndices.add(i);
        return validIndices;
    }
    
    private boolean isItemValid(WidgetModel<?> item)
    {
        return item.getCreativeSkipReason() == null;
    }
    
    private int getDuration(int itemIndex)
    {
        // Timeline durations are in seconds; 2.5 s gives 2500 ms, which is below the minimum, so
        // defaultDuration is used instead.
        if (useTimelineDurations && itemIndex < items.size() && itemIndex >= 0)
        {
            int timelineDuration = (int)(items.get(itemIndex).getTimelineDuration() * 1000);
            if (timelineDuration >= MIN_SLIDE_DURATION)
                return timelineDuration;
        }
        return defaultDuration;
    }
    
    public synchronized int getItemIndex()
    {
        return itemIndex;
    }
    
    public boolean isShuffle()
    {
        return shuffle;
    }
    
    public int getDefaultDuration()
    {
        return defaultDuration;
    }
    
    public void setDefaultDuration(int duration)
    {
        this.defaultDuration = duration;
    }
    
    @Override
    public boolean isUseTimelineDurations()
    {
        return useTimelineDurations;
    }
    
    @Override
    public void setUseTimelineDurations(boolean useTimelineDurations)
    {
        this.useTimelineDurations = useTimelineDurations;
    }
    
    @Override
    public synchronized boolean seekToIndex(int index)
    {
        if (index < 0 || items.size() <= 0)
            return false;
        // Stores one below the target, wrapped by the list size; with 4 items, index 6 stores 1,
        // so the next forward call returns item 2 if it is valid.
        itemIndex = index % items.size() - 1;
        return true;
    }
    
    @Override
    public synchronized boolean isLastItem()
    {
        List<Integer> validIndices = listValidIndices();
        // True when there are no valid items or the index is at or past the last valid one.
        return (validIndices.isEmpty()) || itemIndex >= validIndices.get(validIndices.size() - 1);
    }
    
    public boolean isLoopEnabled()
    {
        return isLoopEnabled;
    }
    
    public void setLoopEnabled(boolean isLoopEnabled)
    {
        this.isLoopEnabled = isLoopEnabled;
    }

    public synchronized boolean isLoadingFinished()
    {
        // An empty list counts as finished.
        for (WidgetModel<?> item : items)
            if (!item.isLoadingElementsFinished())
                return false;
        return true;
    }
}
