package com.evbetia.player.model.widget.twitter;

import com.evbetia.player.model.widget.base.SocialMedia;

/**
 * A tweet parsed from the Twitter API response.
 */
public class TwitterEntry extends SocialMedia {
}
