package com.evbetia.player.model.widget.base;

/**
 * A child of a social media template that shows one value of the current social item.
 */
public interface IRenderTargetModel {
    /**
     * @param data the value to show (text, date, url), null when the item has none
     * @param label display label of the data
     * @param cachePrefix cache prefix for downloaded media
     * @param id qualifier of the cached data, may be null
     */
    void setRenderData(Object data, String label, String cachePrefix, String id);
}
