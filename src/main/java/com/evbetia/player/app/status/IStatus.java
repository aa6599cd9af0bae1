/*
 * Each status contributes a map of values reported under its name.
 */
package com.evbetia.player.app.status;

import java.util.Map;

/**
 * A part of the player status sent in monitor reports, under its status name.
 */
public interface IStatus {

    Map<String, Object> getStatusMap();

    String getStatusName();
}
