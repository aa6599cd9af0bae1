/*
 * Widget collection whose initIterator override installs a ListAuditableWidgetModelIterator built
 * with the given default duration.
 */
package com.evbetia.player.model.widget.base;

public class WebWidgetCollection extends WidgetCollection {

	
	public WebWidgetCollection(String labelPrefix, String cachePrefix, int loadOrder, int defaultDuration) {
		super(labelPrefix,cachePrefix,loadOrder,defaultDuration);
	}	
	
	
	@Override
	public void initIterator(int defaultDuration) {
		this.iterator = new ListAuditableWidgetModelIterator(defaultDuration);
	}
}
