/*
 * Web media item for videos, which reports the video media type and carries a sound volume and a
 * loop flag that Gson serializes through @Expose. Start and end are fixed at zero.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.IVideoFile;
import com.evbetia.player.model.base.MediaType;

public class WebVideo extends WebMedia<WebVideo> implements IVideoFile {

	/**
	 * Defaults to 0.9, and the setter does no range check.
	 */
	@Expose
	private float soundVolume=0.9f;
	@Expose
	private boolean isLoopEnabled=false;	
	
	public WebVideo(String displayLabel, CharSequence url, String cachePrefix) {
		super(displayLabel,url,cachePrefix);
	}

	public WebVideo(String displayLabel, CharSequence url, String cachePrefix, String cacheId) {
		super(displayLabel,url,cachePrefix,cacheId);
	}

	@Override
	public MediaType getMediaType() {
		return MediaType.video;
	}

	@Override
	public float getSoundVolume() {
		return soundVolume;
	}
	
	public void setSoundVolume(float soundVolume){
		this.soundVolume = soundVolume;
	}
		
	@Override
	public float getStart(){
		return 0f;
	}
	@Override
	public float getEnd(){
		return 0f;
	}


	@Override
	public boolean isLoopEnabled() {
		return isLoopEnabled;
	}

	public void setLoopEnabled(boolean isLoopEnabled) {
		this.isLoopEnabled = isLoopEnabled;
	}
	
	
	
}
