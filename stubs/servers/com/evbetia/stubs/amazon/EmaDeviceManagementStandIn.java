/*
 * Stand-in for the device-management service of Amazon signage devices (the bound service
 * com.amazon.ads.ema.sys/com.amazon.ads.ema.service.DeviceManagementService, AIDL
 * IDeviceManagement), which only such a device has. It keeps the device's audio state and counts
 * reboots; the calls the player does not make answer 501 (not supported).
 */
package com.evbetia.stubs.amazon;

import android.content.ComponentName;

import com.amazon.ads.ema.api.IDeviceManagement;
import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.AudioStatus;
import com.amazon.ads.ema.api.model.CacheClearOptions;
import com.amazon.ads.ema.api.model.CacheClearResult;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiData;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;
import com.amazon.ads.ema.api.model.SystemResources;
import com.amazon.ads.ema.api.model.WifiConfig;

public class EmaDeviceManagementStandIn extends IDeviceManagement.Stub {

    public static final ComponentName COMPONENT = new ComponentName("com.amazon.ads.ema.sys",
            "com.amazon.ads.ema.service.DeviceManagementService");

    public volatile boolean muted;
    public volatile int volume = 7;
    public volatile int reboots;

    /**
     * HDMI always reads as connected with controllable audio, and only the muted and volume fields
     * ever change. A device reports its actual HDMI and audio state.
     */
    @Override public HdmiStatus getHdmiStatus() {
        HdmiStatus status = new HdmiStatus();
        status.code = 200;
        status.data = new HdmiData();
        status.data.connected = true;
        status.data.audio = new AudioStatus();
        status.data.audio.muted = muted;
        status.data.audio.volume = volume;
        status.data.audio.canControl = true;
        return status;
    }

    @Override public ApiResponse toggleMute() {
        muted = !muted;
        return response(200);
    }

    /**
     * Only counts the call and ignores delaySeconds. Nothing restarts, whereas on a device this
     * call reboots it.
     */
    @Override public ApiResponse rebootDevice(int delaySeconds) {
        reboots++;
        return response(200);
    }

    @Override public DeviceInfo getDeviceInfo() { return null; }
    @Override public SystemResources getSystemResources() { return null; }
    @Override public NetworkStatus getNetworkStatus() { return null; }
    @Override public ApiResponse refreshHdmiStatus() { return response(200); }
    @Override public ApiResponse factoryResetDevice(boolean wipeExternalStorage) { return response(501); }
    @Override public ApiResponse wakeScreen() { return response(501); }
    @Override public ApiResponse toggleDisplayPower() { return response(501); }
    @Override public ApiResponse setDisplayPower(boolean powerOn) { return response(501); }
    @Override public ApiResponse adjustVolume(boolean volumeUp) { return response(501); }
    @Override public ApiResponse setVolumeLevel(int level) { return response(501); }
    @Override public ScreenshotResult captureScreen(String format, int quality) { return null; }
    @Override public ApiResponse configureWifi(WifiConfig config) { return response(501); }
    @Override public CacheClearResult clearCache(CacheClearOptions options) { return null; }
    @Override public String getApiVersion() { return "1"; }
    @Override public boolean isFeatureSupported(String feature) { return false; }

    private static ApiResponse response(int code) {
        ApiResponse response = new ApiResponse();
        response.code = code;
        response.message = code == 200 ? "OK" : "not supported";
        return response;
    }
}
