/*
 * Widget model base whose setup, when the root has an initial model scale, applies that scale to
 * the widget's text format, if present.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.widget.RootWidgetModel;

public abstract class TextFormatWidgetModel<Model extends TextFormatWidgetModel<Model>> extends WidgetModel<Model> {
    @Override
    public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
        super.setup(root, parent);

        if (!root.hasModelInitScale()) {
            return;
        }

        TextFormatData textFormat = getTextFormat();
        if (textFormat != null) {
            textFormat.setScale(root.getModelScale());
        }
    }

    /**
     * May return null; setup then skips scaling.
     */
    public abstract TextFormatData getTextFormat();
}
