/*
 * Builds TV control objects from shared-store settings and returns null whenever no supported
 * vendor is configured, so callers can skip TV control.
 */
package com.evbetia.app.player.tv;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.store.SharedStore;

public class TvSettings {
    public static TvService getTvService(SharedStore store) {
        String vendor = store.getControlTvVendor();

        if (vendor == null)
            return null;

        // The vendor must match exactly, including case, and any other value yields null.
        switch (vendor) {
            case SamsungTvService.VENDOR:
                return new SamsungTvService(store.getControlTvIp());
            default:
                return null;
        }
    }

    public static TvSettingsSupervisor createTvSupervisor(IAppContext appContext) {
        SharedStore store = appContext.getSharedStore();
        TvService service = getTvService(store);

        if (service != null) {
            return new TvSettingsSupervisor(service,
                    store.getControlTvVolumeLevel(), store.isControlTvEnsureHdmi1());
        }

        return null;
    }
}
