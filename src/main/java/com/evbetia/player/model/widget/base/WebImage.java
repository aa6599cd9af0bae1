/*
 * Web media item for images: both constructors pass straight to WebMedia, and getMediaType reports
 * image, which is what createMedia maps image to.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

public class WebImage extends WebMedia<WebImage>{
	
	public WebImage(String displayLabel, CharSequence url, String cachePrefix) {
		super(displayLabel,url,cachePrefix);
	}

	public WebImage(String displayLabel, CharSequence url, String cachePrefix, String cacheId) {
		super(displayLabel,url,cachePrefix,cacheId);
	}
	
	
	
	@Override
	public MediaType getMediaType() {
		return MediaType.image;
	}
}
