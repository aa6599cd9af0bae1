/*
 * Gson-bound list of text entries.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.ArrayList;
import java.util.List;

/**
 * The title/text entries of a ticker.
 */
public class TextEntryListData extends ModelData {

	@Expose private List<TextEntryData> entries = new ArrayList<>();

	public TextEntryListData() {
	}

	public List<TextEntryData> getEntries() {
		// A JSON null for entries overwrites the initial list with null, so the getter swaps in an
		// empty list and callers never see null.
		if (entries == null) {
			entries = new ArrayList<>();
		}
		return entries;
	}
}
