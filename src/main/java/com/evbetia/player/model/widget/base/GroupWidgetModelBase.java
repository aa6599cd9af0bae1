/*
 * Container group whose assignPropertiesTo copies its width and height onto another group.
 */
package com.evbetia.player.model.widget.base;

public class GroupWidgetModelBase<Model extends GroupWidgetModelBase<Model>> extends ContainerWidgetModel<Model> {

    public void assignPropertiesTo(GroupWidgetModelBase<?> other) {
        other.width =  this.width;
        other.height = this.height;
    }
}
