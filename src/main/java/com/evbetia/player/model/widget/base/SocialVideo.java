/*
 * Social item that builds a WebVideo from the item's content URL and adds it as a child before the
 * base layout is set up.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

/**
 * A social item shown as a single web video. The video's cache names join the widget's own, so the
 * downloaded file is tracked with the item.
 */
public class SocialVideo extends SocialWidgetModelBase<SocialVideo> implements IWebMedia
{
	WebVideo video;

	public SocialVideo(float rootWidth, float rootHeight, float width, float height,
			ISocialLayout layout, String userLabelText, String displayLabel, String cachePrefix,
			ISocialData data)
	{
		// data has to be non-null, since its content URL and id are read right after this call.
		super(rootWidth, rootHeight, width, height, layout, userLabelText, displayLabel, cachePrefix, data);

		// The cache qualifier joins a prefix with the item id, e.g. id 42 gives video.42.
		video = new WebVideo(displayLabel, data.getContentUrl(),
				cachePrefix,
				"video." + data.getId());
		cacheNames.addAll(video.getCacheNames());
		video.setWidth(width);
		video.setHeight(height);
		children.add(video);

		initBaseLayout(rootWidth, rootHeight, width, height,
				layout, userLabelText, displayLabel, cachePrefix, data);
	}

	public WebVideo getVideo()
	{
		return video;
	}

	@Override
	public CharSequence getUrl()
	{
		// Read from the item data on each call, not from the WebVideo.
		return data.getContentUrl();
	}

	@Override
	public MediaType getMediaType()
	{
		return MediaType.video;
	}

}
