/*
 * Names each HDMI connection state with a lowercase string and resolves a string back to its
 * state.
 */
package com.evbetia.player.app.status.hdmi;

public enum HdmiState {

	CONNECTED("connected"),
    DISCONNECTED("disconnected"),
    UNDEFINED("undefined");

    String name;

    HdmiState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The match is exact and case-sensitive; a null name or unknown text returns null.
     */
    public static HdmiState getByName(String name) {
	for (HdmiState state : HdmiState.values()) {
            if (state.getName().equals(name)) {
                return state;
            }
        }
        return null;
    }
}
