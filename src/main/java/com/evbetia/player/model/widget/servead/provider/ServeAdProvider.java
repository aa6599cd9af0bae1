/*
 * Maps protocol names from ServeAdProviderData to provider instances. The static maps are filled
 * once when the class loads, and every caller shares those instances. getFetch resolves
 * fetchProtocol. getPrefetch resolves prefetchProtocol unless it is "none".
 */
package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.broadsign.BroadsignServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.broadsign.BroadsignServeAdPrefetchProvider;
import com.evbetia.player.model.widget.servead.provider.taiv.ServeAdTAIV;
import com.evbetia.player.model.widget.servead.provider.vast.ServeAdFetchVast20;
import com.evbetia.player.model.widget.servead.provider.vistar.VistarServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.vistar.VistarServeAdPrefetchProvider;

import java.util.HashMap;
import java.util.Map;

public class ServeAdProvider {

    /**
     * Different keys can select the same class: "broadsignVast" and "vast40" each get their own
     * BroadsignServeAdFetchProvider instance.
     */
    private static final Map<String, ServeAdFetchProvider> fetchProviders = new HashMap<>();
    private static final Map<String, ServeAdPrefetchProvider> prefetchProviders;

    static {
        fetchProviders.put("vast20", new ServeAdFetchVast20());
        fetchProviders.put("vistarFetchJson", new VistarServeAdFetchProvider());
        fetchProviders.put("vast30", new ServeAdTAIV());
        fetchProviders.put("broadsignVast", new BroadsignServeAdFetchProvider());
        fetchProviders.put("vast40", new BroadsignServeAdFetchProvider());

        prefetchProviders = new HashMap<>();
        // "none" maps to null, so getProvider would reject it; getPrefetch catches "none" before
        // the lookup.
        prefetchProviders.put("none", null);
        prefetchProviders.put("jsonUrlList", new ServeAdPrefetchJsonList());
        prefetchProviders.put("vistarPrefetchJson", new VistarServeAdPrefetchProvider());
        prefetchProviders.put("broadsignPrefetchJson", new BroadsignServeAdPrefetchProvider());
    }

    /**
     * Throws the same IllegalArgumentException for a null protocol, an unknown key, and a key
     * mapped to null.
     */
    private <T> T getProvider(Map<String, T> providers, String protocol) {
        if (protocol == null) {
            throw new IllegalArgumentException("protocol cannot be null");
        }
        T provider = providers.get(protocol);
        if (provider == null) {
            throw new IllegalArgumentException("no fetch provider for " + protocol);
        }
        return provider;
    }

    public ServeAdFetchProvider getFetch(ServeAdProviderData providerData) {
        return getProvider(fetchProviders, providerData.fetchProtocol);
    }

    public ServeAdPrefetchProvider getPrefetch(ServeAdProviderData providerData) {
        // Only the exact string "none" returns null, and callers must handle that null. A null
        // prefetchProtocol is not equal to "none", so it reaches getProvider and throws.
        if (!"none".equals(providerData.prefetchProtocol)) {
            return getProvider(prefetchProviders, providerData.prefetchProtocol);
        } else {
            return null;
        }
    }
}
