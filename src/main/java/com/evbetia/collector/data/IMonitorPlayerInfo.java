/*
 * Extends the update row with device, OS, player version, brand, type and a custom extra text.
 * nonUpdateEquals compares only those extra fields.
 */
package com.evbetia.collector.data;

/** The monitor's full player information ('i' rows). */
public interface IMonitorPlayerInfo extends IMonitorPlayerUpdate {
    String getDeviceName();

    String getOsName();

    String getOsVersion();

    String getPlayerVersion();

    String getPlayerBrand();

    String getPlayerType();

    String getCustomExtraInfo();

    /** True when the fields that only a full info row carries are equal. */
    boolean nonUpdateEquals(IMonitorPlayerInfo other);
}
