/*
 * Video playlist entry that reports itself as MOVIE and reads its playback volume from the
 * soundVolume creative property, caching the result.
 */
package com.evbetia.player.model.item;

public class VideoItem extends MediaItem<VideoItem> {

    @Override
    public Type getType() {
        return Type.MOVIE;
    }

    /**
     * Float.MIN_VALUE marks a volume not yet computed, and -1 marks a missing or invalid one.
     */
    float volume = Float.MIN_VALUE;

    /**
     * The property is a percentage, e.g. soundVolume=50 gives 0.5.
     */
    public float getSoundVolume() {
        if (volume == Float.MIN_VALUE) {
            String volumeValue = getCreativeProperty("soundVolume");
            if (volumeValue != null)
                try {
                    volume = Float.parseFloat(volumeValue)/100;
                } catch (Exception ex) {
                    logDebug("invalid video sound volume " + volumeValue);
                    volume = -1;
                }
            else
                volume = -1;
        }
        return volume;
    }

}
