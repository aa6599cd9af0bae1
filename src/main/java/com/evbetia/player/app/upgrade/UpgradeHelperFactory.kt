/*
 * Picks the upgrade helper for the current device: Philips first, then the two Minix models,
 * otherwise the root-based helper; the first match wins.
 */
package com.evbetia.player.app.upgrade

import com.evbetia.player.util.isPhilips

class UpgradeHelperFactory {
    fun getUpgradeHelper(): IUpgradeHelper {
        return if (isPhilips()) {
            PhilipsUpgradeHelper()
        } else if (MinixIntentUpgradeHelper.isMinix35I() || MinixIntentUpgradeHelper.isMinix36Mini()) {
            MinixIntentUpgradeHelper()
        } else {
            RootUpgradeHelper()
        }
    }
}
