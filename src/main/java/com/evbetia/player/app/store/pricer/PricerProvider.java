/*
 * Runnable that fetches pricer data and pushes it into the remote-event property store. run picks
 * one path from SharedStore flags, checking local integration first. The local path checks the
 * service is alive, fetches items linked to the content key, adds barcode and poster URL fields
 * and publishes. The server path logs in, fetches items with the token through listeners, and
 * publishes the barcode-filtered JSON from PricerItemsResponseConverter. An exception thrown
 * directly within run is logged and swallowed.
 */
package com.evbetia.player.app.store.pricer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.store.pricer.model.Item;
import com.evbetia.player.app.store.pricer.model.ItemResponse;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.util.CollectionsUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PricerProvider implements Runnable {

    private IAppContext appContext;

    public PricerProvider(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public void run() {
        ILogger logger = AppContext.getInstance().getLogger();
        logger.debug(this, "PricerExecutorProvider - run start");

        try {
            // A new service is built on each run from the injected context, while the shared store
            // comes from the AppContext singleton.
            PricerService pricerService = new PricerService(appContext);
            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            // Local integration wins when both flags are set; with neither set, the run only logs
            // its start.
            if (sharedStore.isUsePricerLocalIntegration()) {
                userLocalIntegrationLogic(logger, pricerService, sharedStore);
            } else if(sharedStore.isUsePricerServerIntegration()) {
                useServerIntegrationLogic(logger, pricerService);
            }
        } catch (Exception e) {
            logger.debug(this, "PricerProvider - Exception: " + e.toString());
            e.printStackTrace();
        }
    }

    private void userLocalIntegrationLogic(ILogger logger, PricerService p, SharedStore sharedStore) {
        // check alive
        boolean alive = p.isAlive();
        if (alive) {
            logger.debug(this, "PricerExecutorProvider - alive");
            String propKey = sharedStore.getContentParamsKey();
            String pricerInegrationHost = sharedStore.getPricerInegrationHost();
            List<Item> linkedItems = p.getPosterItems(propKey);
            // Starts as an empty object so that a null item list still yields a JsonObject that
            // can take the barcode and poster fields.
            String pricerItemsJson = "{}";
            if (linkedItems != null) {
                pricerItemsJson = p.getItemsJson(linkedItems);
            }
            // getAsJsonObject throws IllegalStateException if the service returns JSON that is not
            // an object; that reaches the catch in run.
            JsonElement dataJson = new JsonParser().parse(pricerItemsJson);
            JsonObject itemsJson = dataJson.getAsJsonObject();
            // add barcode
            itemsJson.addProperty("barcode", propKey);
            // add posterHtml
            String posterHtml = pricerInegrationHost + "/WebInstoreUI/control/posterDesign/view?posterId=" + propKey;
            // Example: host H and key 42 give
            // H/WebInstoreUI/control/posterDesign/view?posterId=42.
            itemsJson.addProperty("posterHtml", posterHtml);

            // set props
            RemoteEventPropertiesStore remoteEventPropertiesStore = AppContext.getInstance().getRemoteEventPropertiesStore();
            logger.debug(this, "PricerProvider - itemsJson: " + itemsJson);
            // The published object holds the item JSON plus barcode and posterHtml; with no linked
            // items it holds only those two fields.
            remoteEventPropertiesStore.onRemoteEventReceived(itemsJson);
            logger.debug(this, "PricerProvider - onRemoteEventReceived - update props finished");
        } else {
            logger.debug(this, "PricerProvider - no connection");
        }
    }

    private void useServerIntegrationLogic(ILogger logger, PricerService service) {
        // Results come through nested listeners: a non-empty token triggers getItems, and a
        // non-empty item list is filtered by barcode and published.
        service.login(new ILoginResultListener() {
            @Override
            public void setToken(String token) {
                if (!StringUtils.isEmpty(token)) {
                    service.getItems(token, new IItemsListener() {
                        @Override
                        public void setItemsList(List<ItemResponse> items) {
                            if (!CollectionsUtil.isEmpty(items)) {
                                // get barcode
                                SharedStore sharedStore = AppContext.getInstance().getSharedStore();
                                // The content key is read when the items arrive, not when run
                                // started.
                                String barcodeFilter = sharedStore.getContentParamsKey();

                                // pass items matching the barcode as props
                                RemoteEventPropertiesStore remoteEventPropertiesStore = AppContext.getInstance().getRemoteEventPropertiesStore();
                                // Unlike the local path, this object carries only the pricerData
                                // wrapper, with no barcode or posterHtml field.
                                remoteEventPropertiesStore.onRemoteEventReceived(PricerItemsResponseConverter.getItemsAsJson(items, barcodeFilter));
                                logger.debug(this, "PricerProvider - onRemoteEventReceived - update props finished");
                            } else {
                                logger.debug(this, "PricerProvider - no items");
                            }
                        }
                    });
                } else {
                    // StringUtils.isEmpty covers both null and "", so either one skips the item
                    // request.
                    logger.debug(this, "PricerProvider - no connection");
                }
            }
        });
    }
}
