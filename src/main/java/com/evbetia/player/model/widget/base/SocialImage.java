/*
 * Social post widget that shows the post's content URL as a web image sized to the widget and
 * reports that URL as image media. The image is cached under "photo." plus the post id.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

public class SocialImage extends SocialWidgetModelBase<SocialImage> implements IWebMedia
{
	WebImage image;
	
	public SocialImage(float rootWidth, float rootHeight, float width, float height, 
			ISocialLayout layout, String userLabelText, String displayLabel, String cachePrefix, 
			ISocialData data)
	{
		super(rootWidth, rootHeight, width, height, layout, userLabelText, displayLabel, cachePrefix, data);
		
		image = new WebImage(displayLabel, data.getContentUrl(), 
				cachePrefix, 
				"photo." + data.getId());
		// The image's cache names join this widget's own. The image is also a child before
		// initBaseLayout builds the rest of the layout.
		cacheNames.addAll(image.getCacheNames());
		image.setWidth(width);
		image.setHeight(height);
		children.add(image);
		
		initBaseLayout(rootWidth, rootHeight, width, height, 
				layout, userLabelText, displayLabel, cachePrefix, data);
	}
	
	@Override
	public CharSequence getUrl()
	{
		return data.getContentUrl();
	}
	
	@Override
	public MediaType getMediaType()
	{
		return MediaType.image;
	}

}
