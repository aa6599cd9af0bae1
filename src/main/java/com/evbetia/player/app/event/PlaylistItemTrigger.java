/*
 * Tracks how one playlist item responds to a named event. The item is held only weakly, together
 * with a trigger count, optional event data, transition settings, and scheduled, triggered,
 * finished-play and forced flags that other code sets as the trigger moves along. The data
 * constructor pushes the event data into the item when it builds the trigger. isReadyForPlay and
 * isCompleted read the flags to mark the start and end of that run. Equality and hashing use the
 * event type, the item as it is reachable now, and the trigger count.
 */
package com.evbetia.player.app.event;

import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.ui.transition.TransitionConf;

import java.lang.ref.WeakReference;
import java.util.Map;

public class PlaylistItemTrigger {

    /**
     * Weak, so this trigger does not keep the item alive; every read goes through getPlaylistItem,
     * which yields null once the referent is cleared or when the no-argument constructor left this
     * null.
     */
    private WeakReference<PlaylistItem<?>> itemRef = null;
    private String eventType;
    private long triggers;
    private boolean triggered;
    private TransitionConf transitionConf = null;
    private boolean finishedPlay;
    private boolean scheduled;
    private boolean forced;
    private Map<String, Object> eventData;

    /**
     * Leaves the trigger without an item, event type or data; forced and transitionConf keep their
     * Java defaults of false and null.
     */
    public PlaylistItemTrigger() {
        super();
        this.setEventType(null);
        this.setTriggers(0);
        this.setTriggered(false);
        this.finishedPlay = false;
        this.scheduled = false;
    }

    public PlaylistItemTrigger(PlaylistItem<?> item, String eventType, Map<String, Object> eventData, long triggers) {
        this();
        this.itemRef = new WeakReference<PlaylistItem<?>>(item);
        this.setEventType(eventType);
        this.setTriggers(triggers);
        // Runs after itemRef is assigned so the data reaches the item; the three-argument
        // constructor passes null here, and that null is forwarded to the item too.
        this.setContentParameters(eventData);
    }

    public void setContentParameters(Map<String, Object> eventData) {
        this.eventData = eventData;
        // The item may already be collected, in which case the data is kept only on this trigger.
        PlaylistItem<?> item = this.getPlaylistItem();
        if (item != null) {
            item.setContentParameters(eventData);
        }
    }

    public PlaylistItemTrigger(PlaylistItem<?> item, String eventType, long triggers) {
        this(item, eventType, null, triggers);
    }

    public PlaylistItem<?> getPlaylistItem() {
        if (this.itemRef != null) {
            return this.itemRef.get();
        }
        return null;
    }

    public String getEventType() {
        return this.eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public long getTriggers() {
        return triggers;
    }

    public void setTriggers(long triggers) {
        this.triggers = triggers;
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public boolean isCompleted() {
        return this.isScheduled() && this.isTriggered() && this.isFinishedPlay();
    }

    /**
     * Turns false for good once the item is collected, even if neither flag was ever set.
     */
    public boolean isReadyForPlay() {
        return !this.isTriggered() && !this.isFinishedPlay() && this.getPlaylistItem() != null;
    }

    public boolean isFinishedPlay() {
        return finishedPlay;
    }

    public void setFinishedPlay(boolean finishedPlay) {
        this.finishedPlay = finishedPlay;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isForced() {
        return forced;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((eventType == null) ? 0 : eventType.hashCode());
        result = prime * result
                + ((this.getPlaylistItem() == null) ? 0 : this.getPlaylistItem().hashCode());
        // Folds the 64-bit count into 32 bits by XOR of its high and low halves, so triggers = 5
        // contributes 5.
        result = prime * result + (int) (triggers ^ (triggers >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so an instance of a subclass never equals a plain
        // trigger.
        if (getClass() != obj.getClass()) {
            return false;
        }
        PlaylistItemTrigger other = (PlaylistItemTrigger) obj;
        if (eventType == null) {
            if (other.eventType != null) {
                return false;
            }
        } else if (!eventType.equals(other.eventType)) {
            return false;
        }
        if (this.getPlaylistItem() == null) {
            if (other.getPlaylistItem() != null) {
                return false;
            }
        } else if (!this.getPlaylistItem().equals(other.getPlaylistItem())) {
            return false;
        }
        return triggers == other.triggers ? true : false;
    }

    @Override
    public String toString() {
        // Prints the reference object itself, or null, when no item is reachable; forced,
        // eventData and transitionConf are left out.
        return "PlaylistItemTrigger [item=" + (itemRef != null && itemRef.get() != null ? itemRef.get() : itemRef) + ", eventType=" + eventType
                + ", triggers=" + triggers + ", triggered=" + triggered + ", finishedPlay=" + finishedPlay
                + ", scheduled=" + scheduled + "]";
    }

    public TransitionConf getTransitionConf() {
        return transitionConf;
    }

    public void setTransitionConf(TransitionConf transitionConf) {
        this.transitionConf = transitionConf;
    }
}
