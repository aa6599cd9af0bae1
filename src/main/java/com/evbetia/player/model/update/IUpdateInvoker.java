/*
 * The task's life runs from start to stop; the third method only adjusts how its traces are
 * logged.
 */
package com.evbetia.player.model.update;

/**
 * A task handed to the UI thread, once or periodically (Platform.createUIInvoker).
 */
public interface IUpdateInvoker {

    void start();

    void stop();

    void setSupressSubsequentTraces(boolean supressSubsequentTraces);
}
