/*
 * Stand-in for a Pricer (ESL) installation, the server and the in-store SOAP service on one host:
 * POST /api/public/auth/v1/login (Basic user:password) answers {"token"}, GET
 * /api/public/core/v1/items (Bearer token) answers the items with their label links as JSON, GET
 * /WebInstoreUI/services/PricerService?wsdl answers 200, and a SOAP getPosterLinks(posterId)
 * answers the items linked to that label in display order, with their properties.
 */
package com.evbetia.stubs.events;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PricerStandIn extends PlainHttpStandIn {

    /** An item and the label (barcode) it is shown on, at a display position. */
    public static class Item {
        final String itemId, name, price, barcode;
        final int position;

        public Item(String itemId, String name, String price, String barcode, int position) {
            this.itemId = itemId;
            this.name = name;
            this.price = price;
            this.barcode = barcode;
            this.position = position;
        }
    }

    private static final Pattern POSTER_ID = Pattern.compile("<(?:\\w+:)?posterId[^>]*>([^<]*)<");
    private final String credentials;
    private final List<Item> items = new ArrayList<>();
    private final List<String> tokens = new ArrayList<>();

    public PricerStandIn(String user, String password) {
        credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void add(Item item) {
        items.add(item);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/api/public/auth/v1/login") && method.equals("POST")) {
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "application/json", "{\"error\":\"bad credentials\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            respond(exchange, 200, "application/json", "{\"token\":\"" + token + "\"}");
        } else if (path.equals("/api/public/core/v1/items")) {
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                respond(exchange, 401, "application/json", "{\"error\":\"no token\"}");
                return;
            }
            JsonArray list = new JsonArray();
            for (Item item : items) {
                JsonObject json = new JsonObject();
                json.addProperty("itemId", item.itemId);
                json.addProperty("itemName", item.name);
                json.addProperty("price", item.price);
                JsonObject link = new JsonObject();
                link.addProperty("barcode", item.barcode);
                link.addProperty("displayPosition", item.position);
                JsonArray links = new JsonArray();
                links.add(link);
                json.add("links", links);
                list.add(json);
            }
            respond(exchange, 200, "application/json", list.toString());
        } else if (path.equals("/WebInstoreUI/services/PricerService") && method.equals("GET")) {
            respond(exchange, 200, "text/xml", "<definitions name=\"PricerService\"/>");
        } else if (path.equals("/WebInstoreUI/services/PricerService")) {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher posterId = POSTER_ID.matcher(request);
            if (!request.contains("getPosterLinks") || !posterId.find()) {
                respond(exchange, 500, "text/xml", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                        + "<faultstring>unknown call</faultstring></soap:Fault>"));
                return;
            }
            respond(exchange, 200, "text/xml", envelope(posterLinks(posterId.group(1))));
        } else {
            respond(exchange, 404, "text/plain", "not found");
        }
    }

    private String posterLinks(String posterId) {
        List<Item> linked = new ArrayList<>();
        for (Item item : items) {
            if (item.barcode.equals(posterId)) linked.add(item);
        }
        linked.sort(Comparator.comparingInt(item -> item.position));
        StringBuilder xml = new StringBuilder("<ns:getPosterLinksResponse xmlns:ns=\"http://pricer.com/webinstore/\"><return>");
        xml.append("<posterId>").append(posterId).append("</posterId>");
        for (Item item : linked) {
            xml.append("<itemOrder><itemId>").append(item.itemId).append("</itemId>")
                    .append(property("name", item.name)).append(property("price", item.price)).append("</itemOrder>");
        }
        return xml.append("</return></ns:getPosterLinksResponse>").toString();
    }

    private static String property(String name, String value) {
        return "<itemProperties><id><name>" + name + "</name></id><value>" + value + "</value></itemProperties>";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }
}
