/*
 * Turns raw thermometer input such as "T;36.6" into events by taking the text after the first ';',
 * parsing it as a float and comparing it with thresholds read from SharedStore. A reading at or
 * above the reading threshold is stored in RemoteEventPropertiesStore under "value" and sent to
 * the injected EventsHandler as an OK or HIGH event name. After each parsed reading, the shared
 * isThermometerEventEnabled flag is switched off and a one-shot timer switches it back on after
 * the configured pause in seconds. Readings that arrive in between are dropped. The handler is a
 * lazily created singleton without synchronization.
 */
package com.evbetia.player.app.event.thermometer;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class ThermometerEventsHandler extends Loggable {

    private static ThermometerEventsHandler instance = null;

    public static ThermometerEventsHandler getInstance() {
        if (instance == null) {
            instance = new ThermometerEventsHandler();
        }

        return instance;
    }

    public static final String DEFAULT_SEPARATOR_SYMBOL = ";";

    private boolean isThermometerEventEnabled = true;
    /**
     * Resolved through Koin only at the first getValue() call, which happens when an event is
     * emitted.
     */
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    /**
     * Returns false only when there is no ';' past position 0 or fewer than two characters follow
     * it, e.g. ";36.6" or "T;7". Parse errors, pauses and low readings still return true. The list
     * items are joined with no separator, so ["T;", "36.6"] reads the same as ["T;36.6"].
     */
    public boolean onThermometerEvent(List<String> eventInput) {
        logInfo("EventsHandler onThermometerEvent eventTypes: " + eventInput);
        String eventType = StringUtils.join(eventInput, "");
        String currentTemp = null;
        int firstIndex = eventType.indexOf(DEFAULT_SEPARATOR_SYMBOL);

        if (firstIndex > 0) {
            currentTemp = eventType.substring(firstIndex + 1);
        }

        if (StringUtils.isEmpty(currentTemp) || currentTemp.length() < 2) {
            logInfo("EventsHandler onThermometerEvent invalid param no ;" + eventInput);
            return false;
        }

        eventType = currentTemp;

        try {
            float eventTypeFloat = Float.parseFloat(eventType);

            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            RemoteEventPropertiesStore eventPropsStore = AppContext.getInstance().getRemoteEventPropertiesStore();

            final float feverThreshold = sharedStore.getPrefThermometerEventsFeverThreshold();
            final float readingThreshold = sharedStore.getPrefThermometerEventsReadingThreshold();
            final int thermometerEventsPause = sharedStore.getPrefThermometerEventsPause();

            if (isThermometerEventEnabled) {
                // The pause starts for any parsed reading, including one below the reading
                // threshold.
                updateThermometerEventEnabledState(thermometerEventsPause);

                if (eventTypeFloat >= readingThreshold) {
                    HashMap<String, Object> data = new HashMap<>();
                    // The original text is stored here, not the parsed float.
                    data.put("value", eventType);
                    eventPropsStore.onRemoteEventReceived(data);

                    List<String> eventName = new ArrayList<>();

                    logInfo("EventsHandler onThermometerEvent threshold check: reading: " + readingThreshold + " >= current temp: " + eventTypeFloat
                            + " < fever: " + feverThreshold);

                    String element;

                    // Inside this branch the reading threshold already holds, so the fever
                    // threshold decides. With reading 34 and fever 37.5, a value of 36.6 gives OK,
                    // while 37.5 and 38.0 give HIGH.
                    if (eventTypeFloat >= readingThreshold && eventTypeFloat < feverThreshold) {
                        element = ThermometerEventsType.OK.getEventName();
                    } else {
                        element = ThermometerEventsType.HIGH.getEventName();
                    }

                    logInfo("EventsHandler onThermometerEvent degrees: " + element);
                    eventName.add(element);
                    eventsHandler.getValue().onEvent(eventName);
                }
            } else {
                logInfo("EventsHandler on pause, need to wait");
            }
        } catch (Exception e) {
            logError("EventsHandler onThermometerEvent error parsing event", e);
        }

        return true;
    }

    /**
     * Does nothing if already paused, so only the first reading's timer decides when input is
     * accepted again. The flag is reset on the executor's own thread after delay seconds.
     */
    private void updateThermometerEventEnabledState(int delay) {
        if (isThermometerEventEnabled) {
            logInfo("EventsHandler set on pause!");
            isThermometerEventEnabled = false;
            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    isThermometerEventEnabled = true;
                }
            }, delay, TimeUnit.SECONDS);
            // the already scheduled task still runs; the thread ends afterwards
            scheduledExecutorService.shutdown();
        }
    }
}
