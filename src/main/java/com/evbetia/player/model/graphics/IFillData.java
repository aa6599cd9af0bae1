package com.evbetia.player.model.graphics;

/**
 * Background fill of a widget.
 */
public interface IFillData extends IGraphicsData {
}
