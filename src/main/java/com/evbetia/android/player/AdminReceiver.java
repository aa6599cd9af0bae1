package com.evbetia.android.player;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver of the player; it lets the app become device owner
 * ("dpm set-device-owner com.evbetia.android.player/.AdminReceiver", see DeviceAdminHelper).
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
