package com.evbetia.player.app.event.pricer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.pricer.model.Item;
import com.evbetia.player.app.event.pricer.model.ItemResponse;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.update.Http;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Client of the Pricer (electronic shelf label) system at SharedStore.pricerIntegrationHost.
 * <ul>
 * <li>Local integration: the in-store SOAP service at {@code <host>/WebInstoreUI/services/PricerService}
 * (namespace {@link #NAMESPACE}); {@code getPosterLinks(posterId)} answers the poster's
 * posterId and its itemOrder entries (see PosterLinkData).</li>
 * <li>Server integration: REST, {@code POST <host>/api/public/auth/v1/login} (Basic authorization
 * from the user info of the host URL, e.g. {@code http://user:password@host}) answers
 * {@code {"token": "..."}}; {@code GET <host>/api/public/core/v1/items} with
 * {@code Authorization: Bearer <token>} answers a JSON array of ItemResponse.</li>
 * </ul>
 */
public class PricerService {

    public static final String NAMESPACE = "http://pricer.com/webinstore/";
    public static final String SOAP_PATH = "/WebInstoreUI/services/PricerService";
    public static final String LOGIN_PATH = "/api/public/auth/v1/login";
    public static final String ITEMS_PATH = "/api/public/core/v1/items";

    private static final int TIMEOUT = 3000;

    private final IAppContext appContext;

    public PricerService(IAppContext appContext) {
        this.appContext = appContext;
    }

    private ILogger logger() {
        return appContext.getLogger();
    }

    private String host() {
        return StringUtils.removeEnd(StringUtils.trimToEmpty(appContext.getSharedStore().getPricerIntegrationHost()), "/");
    }

    /**
     * @return true when the local SOAP service answers its description (HTTP 200 on ?wsdl).
     */
    public boolean isAlive() {
        HttpURLConnection connection = null;
        try {
            connection = Http.openConnection(new URL(host() + SOAP_PATH + "?wsdl"));
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            logger().debug(this, "PricerService - not alive: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The items linked to the poster, in their order on it; null when the call failed.
     */
    public List<Item> getPosterItems(String posterId) {
        try {
            SoapObject request = new SoapObject(NAMESPACE, "getPosterLinks");
            request.addProperty("posterId", posterId);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            HttpTransportSE transport = new HttpTransportSE(host() + SOAP_PATH, TIMEOUT);
            transport.call(NAMESPACE + "getPosterLinks", envelope);
            Object response = envelope.getResponse();
            if (!(response instanceof SoapObject)) {
                return null;
            }
            return new PosterLinkData((SoapObject) response).getLinkedItems();
        } catch (Exception e) {
            logger().debug(this, "PricerService - getPosterItems failed: " + e);
            return null;
        }
    }

    /**
     * {"pricerData": {"1": item, "2": item, ...}}, keyed by the 1-based position on the poster,
     * as the server integration publishes its items by display position.
     */
    public String getItemsJson(List<Item> items) {
        JsonObject positions = new JsonObject();
        Gson gson = new Gson();
        for (int i = 0; i < items.size(); i++) {
            positions.add(String.valueOf(i + 1), gson.toJsonTree(items.get(i).toJson()));
        }
        JsonObject result = new JsonObject();
        result.add("pricerData", positions);
        return result.toString();
    }

    /**
     * Logs in to the Pricer server; the listener gets the token, or null on failure.
     */
    public void login(ILoginResultListener listener) {
        String token = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(host() + LOGIN_PATH);
            connection = Http.openConnection(url);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            if (url.getUserInfo() != null) {
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString(url.getUserInfo().getBytes(StandardCharsets.UTF_8)));
            }
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new byte[0]);
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    JsonElement json = JsonParser.parseString(IOUtils.toString(in, StandardCharsets.UTF_8));
                    if (json.isJsonObject() && json.getAsJsonObject().has("token")) {
                        token = json.getAsJsonObject().get("token").getAsString();
                    }
                }
            } else {
                logger().debug(this, "PricerService - login response code: " + connection.getResponseCode());
            }
        } catch (Exception e) {
            logger().debug(this, "PricerService - login failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        listener.setToken(token);
    }

    /**
     * Fetches the server's items; the listener gets them, or null on failure.
     */
    public void getItems(String token, IItemsListener listener) {
        List<ItemResponse> items = null;
        HttpURLConnection connection = null;
        try {
            connection = Http.openConnection(new URL(host() + ITEMS_PATH));
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    JsonArray array = JsonParser.parseReader(reader).getAsJsonArray();
                    items = new Gson().fromJson(array, new TypeToken<List<ItemResponse>>() { }.getType());
                }
            } else {
                logger().debug(this, "PricerService - items response code: " + connection.getResponseCode());
            }
        } catch (Exception e) {
            logger().debug(this, "PricerService - getItems failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        listener.setItemsList(items);
    }
}
