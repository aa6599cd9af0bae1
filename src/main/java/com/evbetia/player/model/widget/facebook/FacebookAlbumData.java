/*
 * Gson-bound album settings, in which the primitives limit and itemDuration read as 0 when absent
 * and albumIds starts as an empty list.
 */
package com.evbetia.player.model.widget.facebook;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.base.ModelData;

import java.util.ArrayList;
import java.util.List;

/**
 * Albums shown by a Facebook album widget, how many photos to take, and how long each shows (ms).
 */
public class FacebookAlbumData extends ModelData {

	@Expose public List<String> albumIds = new ArrayList<>();
	@Expose public int limit;
	@Expose public int itemDuration;

	public FacebookAlbumData() {
	}
}
