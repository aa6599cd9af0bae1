package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.widget.base.GroupWidgetModel;

/**
 * A group of widgets shown together.
 */
public class GroupWidget extends ContainerWidget<GroupWidgetModel> {
}
