/*
 * A Runnable applies the stored TV settings in order: power on, then the HDMI1 source if enabled,
 * then the volume.
 */
package com.evbetia.app.player.tv;

import com.evbetia.player.model.base.Loggable;

import org.apache.commons.lang3.Validate;

public class TvSettingsSupervisor extends Loggable implements Runnable {
    public final TvService tvService;
    public final int volumeLevel;
    public final boolean ensureHdmi1;

    public TvSettingsSupervisor(TvService tvService, int volumeLevel, boolean ensureHdmi1) {
        this.tvService = Validate.notNull(tvService);
        this.volumeLevel = volumeLevel;
        this.ensureHdmi1 = ensureHdmi1;
    }

    @Override
    public void run() {
        try {
            tvService.sendTurnOn();

            if (ensureHdmi1)
                tvService.sendSetHdmi1();

            // A negative level turns volume control off, and a level above 100 makes the service
            // throw.
            if (volumeLevel >= 0)
                tvService.sendSetVolume(volumeLevel);
        }
        catch (Exception exc) {
            // Any failure stops the remaining steps and is only logged, so run never throws to its
            // caller.
            logError("failed to set settings for TV", exc);
        }
    }
}
