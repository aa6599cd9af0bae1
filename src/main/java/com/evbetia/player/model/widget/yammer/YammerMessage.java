package com.evbetia.player.model.widget.yammer;

import com.evbetia.player.model.widget.base.SocialMedia;

/**
 * A Yammer message parsed from the app server's Yammer proxy response.
 */
public class YammerMessage extends SocialMedia {
}
