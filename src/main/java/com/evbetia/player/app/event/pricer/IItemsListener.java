package com.evbetia.player.app.event.pricer;

import com.evbetia.player.app.event.pricer.model.ItemResponse;

import java.util.List;

/**
 * Receives the items of PricerService.getItems, or null when the request failed.
 */
public interface IItemsListener {
    void setItemsList(List<ItemResponse> list);
}
