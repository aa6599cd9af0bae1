/*
 * Declares read-only facts about the player and its device. The player name is the only value that
 * can be set. A nested group holds the OpenGL renderer, vendor, version and extensions strings,
 * and further methods give identity, version, CPU count, root status and system and WebView
 * descriptions.
 */
package com.evbetia.player.app.conf;

/**
 * Identity of this player and facts about the device it runs on.
 */
public interface IPlayerInfo {

    interface GLInfo {
        String getGlRenderer();

        String getGlVendor();

        String getGlVersion();

        String getGlExtensions();
    }

    String getPlayerId();

    String getDefaultPlayerName();

    String getPlayerName();

    void setPlayerName(String playerName);

    String getDeviceName();

    String getDeviceBrand();

    String getDeviceModel();

    boolean isRooted();

    String getOsName();

    String getOsVersion();

    String getPlayerVersion();

    String getPlayerBrand();

    String getPlayerType();

    int getCpuCount();

    GLInfo getGlInfo();

    String getAddressInfo();

    String getLicenseKey(String dataKey);

    String getSystemInfo();

    String getWebViewInfo();
}
