/*
 * Reads android.os.Build fields and the file system to tell whether the device looks rooted and
 * whether its maker is Amazon or Philips.
 */
package com.evbetia.player.util

import android.os.Build
import java.io.File
import java.util.Locale

/**
 * A file existing at any of these paths counts, whatever it contains.
 */
private val SU_PATHS = listOf(
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
    "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"
)

/**
 * True when an su binary is present or the build is signed with test keys.
 */
fun isRooted(): Boolean {
    // A null Build.TAGS yields null here, which fails the == true test and falls through to the
    // file check.
    if (Build.TAGS?.contains("test-keys") == true) {
        return true
    }
    return SU_PATHS.any { File(it).exists() }
}

/**
 * True on Amazon devices (the Amazon signage stick reports manufacturer "Amazon").
 */
fun isAmazonDsStick(): Boolean {
    // Lowercasing with Locale.US keeps the match independent of the device locale.
    return Build.MANUFACTURER?.lowercase(Locale.US)?.contains("amazon") == true
}

/**
 * True on Philips displays, by manufacturer or brand.
 */
fun isPhilips(): Boolean {
    // A null field is skipped, so either field alone can match.
    return sequenceOf(Build.MANUFACTURER, Build.BRAND)
        .filterNotNull()
        .any { it.lowercase(Locale.US).contains("philips") }
}
