package com.evbetia.player.platform.impl.ui.widget;

import com.evbetia.player.model.widget.base.SocialImage;

/**
 * A social media post with an image: the image, the user picture and the user label.
 */
public class SocialImageWidget extends SocialWidgetBase<SocialImage> {
}
