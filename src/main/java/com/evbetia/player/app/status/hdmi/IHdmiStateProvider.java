/*
 * Provides the current HDMI state, with register and unregister lifecycle calls.
 */
package com.evbetia.player.app.status.hdmi;

/**
 * A source of the HDMI connection state.
 */
public interface IHdmiStateProvider {

    HdmiState getCurrentHdmiState();

    void register();

    void unregister();
}
