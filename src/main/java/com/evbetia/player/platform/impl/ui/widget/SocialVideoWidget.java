package com.evbetia.player.platform.impl.ui.widget;

import com.evbetia.player.model.widget.base.SocialVideo;

/**
 * A social media post with a video: the video, the user picture and the user label.
 */
public class SocialVideoWidget extends SocialWidgetBase<SocialVideo> {
}
