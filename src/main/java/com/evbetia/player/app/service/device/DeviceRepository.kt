package com.evbetia.player.app.service.device

import com.evbetia.player.model.device.DeviceInfo
import com.evbetia.player.model.device.DeviceInfoDto
import com.evbetia.player.model.device.Screen

/**
 * Latitude and longitude map to lat and lng; screen is null when screenKey is null.
 */
internal fun DeviceInfoDto.toModel() = DeviceInfo(
    created = created,
    id = id,
    playerId = playerId,
    androidId = androidId,
    name = name,
    manufacture = manufacture,
    brand = brand,
    model = model,
    rooted = rooted,
    latitude = latitude,
    longitude = longitude,
    loginName = loginName,
    externalAddress = externalAddress,
    osInfo = osInfo,
    playerInfo = playerInfo,
    accountKey = accountKey,
    screen = screenKey?.let { Screen(it) }
)
