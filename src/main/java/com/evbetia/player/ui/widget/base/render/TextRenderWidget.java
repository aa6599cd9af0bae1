package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.ui.widget.TextWidget;

/**
 * Text widget whose text is rendered from data given to its model.
 */
public class TextRenderWidget extends TextWidget {
}
