package com.evbetia.player.model.widget.base;

/**
 * Plain group that overrides the base, so width and height are not copied.
 */
public class GroupWidgetModel extends GroupWidgetModelBase<GroupWidgetModel> {
    @Override
    public void assignPropertiesTo(GroupWidgetModelBase<?> other) {
        // plain groups pass no properties on
    }
}
