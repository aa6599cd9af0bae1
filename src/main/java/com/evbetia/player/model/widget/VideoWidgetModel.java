/*
 * Video media widget data that exposes volume, play range and looping through IVideoFile.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.widget.base.MediaWidgetModel;

public class VideoWidgetModel extends MediaWidgetModel<VideoWidgetModel> implements IVideoFile {
    @Expose public Float soundVolume;
    @Expose public float start;
    @Expose public float end;
    /**
     * Looping stays on unless the data sets it to false.
     */
    @Expose public boolean isLoopEnabled = true;
    
    /**
     * @return normalized sound volume, <0 on no data
     */
    @Override
    public float getSoundVolume() {
        // The stored value is divided by 100, so 80 returns 0.8. Null or NaN returns -1 to signal
        // that no volume is set.
        if (soundVolume != null && !soundVolume.isNaN()) {
            return soundVolume / 100f;
        } else {
            return -1f;
        }
    }
    
    /**
     * @return starting point (play from)
     */
    @Override
    public float getStart() {
        return start;
    }

    /**
     * @return stopping point (play to)
     */
    @Override
    public float getEnd() {
        return end;
    }
    
    @Override
    public boolean isLoopEnabled() {
        return isLoopEnabled;
    }
}
