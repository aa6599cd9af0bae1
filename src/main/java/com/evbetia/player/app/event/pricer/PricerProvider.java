/*
 * Collects Pricer label data for the current content key and pushes it to the
 * RemoteEventPropertiesStore, by one of two routes chosen from the shared store. The local route
 * checks that the Pricer service is alive, fetches the poster items for the key, adds barcode and
 * posterHtml fields and publishes the object. The server route logs in, requests items with the
 * returned token through callbacks and publishes the output of PricerItemsResponseConverter.
 * Exceptions that reach run are logged at debug level and printed, not rethrown.
 */
package com.evbetia.player.app.event.pricer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.pricer.model.Item;
import com.evbetia.player.app.event.pricer.model.ItemResponse;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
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
            PricerService p = new PricerService(appContext);
            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            // Local integration takes priority: when both flags are set, only the local route
            // runs, and when neither is set, run does nothing.
            if (sharedStore.isUsePricerLocalIntegration()) {
                userLocalIntegrationLogic(logger, p, sharedStore);
            } else if (sharedStore.isUsePricerServerIntegration()) {
                useServerIntegrationLogic(logger, p);
            }
        } catch (Exception e) {
            logger.debug(this, "PricerProvider - Exception: " + e.toString());
            e.printStackTrace();
        }

    }

    private void userLocalIntegrationLogic(ILogger logger,
                                           PricerService p,
                                           SharedStore sharedStore) {
        boolean alive = p.isAlive();

        // When the service is not alive, nothing is published.
        if (alive) {
            logger.debug(this, "PricerExecutorProvider - alive");

            String propKey = sharedStore.getContentParamsKey();
            String pricerIntegrationHost = sharedStore.getPricerIntegrationHost();

            List<Item> linkedItems = p.getPosterItems(propKey);
            // Stays "{}" when getPosterItems returns null, so the published object still carries
            // barcode and posterHtml.
            String pricerItemsJson = "{}";

            if (linkedItems != null) {
                pricerItemsJson = p.getItemsJson(linkedItems);
            }

            JsonElement dataJson = new JsonParser().parse(pricerItemsJson);
            // getItemsJson must return a JSON object rather than an array, or getAsJsonObject
            // throws and the error ends in run's catch.
            JsonObject itemsJson = dataJson.getAsJsonObject();
            itemsJson.addProperty("barcode", propKey);

            String posterHtml = pricerIntegrationHost+"/WebInstoreUI/control/posterDesign/view?posterId="+propKey;
            itemsJson.addProperty("posterHtml", posterHtml);

            RemoteEventPropertiesStore remoteEventPropertiesStore = AppContext.getInstance().getRemoteEventPropertiesStore();

            logger.debug(this, "PricerProvider - itemsJson: "+itemsJson);
            remoteEventPropertiesStore.onRemoteEventReceived(itemsJson);
            logger.debug(this, "PricerProvider - onRemoteEventReceived - update props finished");

        } else {
            logger.debug(this, "PricerProvider - no connection");
        }
    }

    private void useServerIntegrationLogic(ILogger logger, PricerService service) {

         // Results arrive through nested callbacks. An exception thrown inside them reaches run's
         // catch only if PricerService invokes them before login returns.
         service.login(new ILoginResultListener() {
            @Override
            public void setToken(String token) {
                // A null or empty token stops the chain here and is logged as no connection.
                if (!StringUtils.isEmpty(token)) {
                    service.getItems(token, new IItemsListener() {
                        @Override
                        public void setItemsList(List<ItemResponse> list) {

                            // A null or empty list publishes nothing. A non-empty list whose links
                            // miss the barcode still publishes pricerData as an empty object.
                            if (!CollectionsUtil.isEmpty(list)) {

                                SharedStore sharedStore = AppContext.getInstance().getSharedStore();
                                // The barcode filter is read when the items arrive, not when login
                                // started.
                                String barcodeFilter = sharedStore.getContentParamsKey();

                                RemoteEventPropertiesStore remoteEventPropertiesStore = AppContext.getInstance().getRemoteEventPropertiesStore();
                                remoteEventPropertiesStore.onRemoteEventReceived(PricerItemsResponseConverter.getItemsAsJson(list, barcodeFilter));
                                logger.debug(this, "PricerProvider - onRemoteEventReceived - update props finished");

                            } else {
                                logger.debug(this, "PricerProvider - no items");
                            }

                        }
                    });
                } else {
                    logger.debug(this, "PricerProvider - no connection");
                }
            }
        } );

    }
}
