package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;

/**
 * A group of widgets that shows one social media post.
 */
public class SocialMediaWidget extends ContainerWidget<SocialMediaWidgetModel> {
}
