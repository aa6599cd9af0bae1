package com.evbetia.player.model.widget.facebook;

import com.evbetia.player.model.widget.base.SocialMedia;

/**
 * A photo of a Facebook album parsed from the app server's Facebook proxy response.
 */
public class FacebookMedia extends SocialMedia {
}
