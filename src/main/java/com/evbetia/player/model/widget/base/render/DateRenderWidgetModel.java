/*
 * Turns render data given as epoch milliseconds into the date this clock widget shows. getTime
 * returns that date, or null while no data or null data was set.
 */
package com.evbetia.player.model.widget.base.render;

import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;

import java.util.Date;

public class DateRenderWidgetModel extends ClockWidgetModel implements IRenderTargetModel {

	Date renderDate;

	public DateRenderWidgetModel() {
		disablePaddding = true;
	}

	@Override
	public void setRenderData(Object data, String cacheName, String cachePrefix, String cacheQualifier) {
		if(data != null) {
			// Data must be a Long; any other type fails here with a ClassCastException.
			renderDate = new Date(((Long) data).longValue());
		} else {
			renderDate = null;
		}
	}

	@Override
	public Date getTime() {
		return renderDate;
	}
}
