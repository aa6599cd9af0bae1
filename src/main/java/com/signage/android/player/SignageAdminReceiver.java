package com.signage.android.player;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver of the signage-branded build (DeviceAdminHelper picks it for that brand).
 */
public class SignageAdminReceiver extends DeviceAdminReceiver {
}
