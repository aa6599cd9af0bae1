/*
 * One rolling-text entry with an id, title, text and date.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.Date;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class TextEntryData extends ModelData {

	@Expose public String id;
	@Expose public String title;
	@Expose public String text;
	@Expose public Date date;

	@Override
	public boolean equals(Object object) {
		if (object == null || !object.getClass().equals(getClass())) {
			return false;
		}

		TextEntryData data = (TextEntryData) object;
		// Which rule applies depends only on this entry: when its own id and date are both set,
		// only id and date are compared. Otherwise all four fields must match, nulls included.
		if(StringUtils.isEmpty(id) || date == null) {
			return ObjectUtils.equals(id, data.id)
					&& ObjectUtils.equals(date, data.date)
					&& ObjectUtils.equals(title, data.title)
					&& ObjectUtils.equals(text, data.text);
		} else {
			return id.equals(data.id) && date.equals(data.date);
		}
	}
}
