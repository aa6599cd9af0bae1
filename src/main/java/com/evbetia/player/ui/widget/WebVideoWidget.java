/*
 * Video widget for web video models whose play end reports nothing, so no impression is sent.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WebVideo;
import com.evbetia.player.ui.widget.base.VideoWidgetBase;
import com.evbetia.player.util.TimeCounter;

public class WebVideoWidget extends VideoWidgetBase<WebVideo> {

    @Override
    public void reportPlayEnd(TimeCounter playCounter) {

    }
}
