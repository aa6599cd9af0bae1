package com.evbetia.player.model.widget.servead.provider.vistar.response;

/**
 * Gson binding for one entry of an advertisement's "creative_companion" list. The player shows no
 * companion creatives, so none of their fields are read.
 */
public class VistarCreativeCompanion {
}
