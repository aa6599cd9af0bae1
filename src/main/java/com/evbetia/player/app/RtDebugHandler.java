/*
 * A single callback that receives a runtime debug action string.
 */
package com.evbetia.player.app;

/**
 * Receives the runtime debug actions that RtDebug hands on.
 */
public interface RtDebugHandler {

    void setAction(String action);
}
