package com.evbetia.player.model.graphics;

/**
 * Frame line of a widget.
 */
public interface IStrokeData extends IGraphicsData {

    /** @return The frame line width in pixels. */
    int getFrameWidth();
}
