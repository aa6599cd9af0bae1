package com.evbetia.player.app.event.thermometer;

/**
 * Events a thermometer reading turns into: OK for a normal reading, HIGH for one at or above the
 * fever threshold. The event name is what playlist items list in their event types.
 */
public enum ThermometerEventsType {
    OK("thermometer-ok"),
    HIGH("thermometer-high");

    private final String eventName;

    ThermometerEventsType(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
