/*
 * The device makes this code tells apart; DeviceModelProvider returns one of them, or null.
 */
package com.evbetia.player.app.service.devicemanagement

enum class DeviceModel {
    AMAZON,
    MINIX,
    SONY,
    PHILIPS,
    QBIC,
    TCL,
    GENIATECH
}
