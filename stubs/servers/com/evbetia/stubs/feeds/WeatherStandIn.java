/*
 * Stand-in for the app server's weather service (PlayerBackend/weather/<v1|v2>/forecast), in the
 * JSON form that the player's WeatherService reads. It answers from the weather a test or the
 * start class sets for a location query: the current conditions and one condition a day, from
 * today on, as many days as asked. Icons are "<iconBase><code>.png" (v1) or ".svg" (v2).
 * Install it on the content-backend stand-in: backend.route("/PlayerBackend/weather/", weather).
 */
package com.evbetia.stubs.feeds;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeatherStandIn implements HttpHandler {

    /** A condition: temperature in °C, humidity in %, visibility in km, text and icon code. */
    public static class Condition {
        public final int tempC;
        public final int humidity;
        public final int visibilityKm;
        public final String text;
        public final int code;

        public Condition(int tempC, int humidity, int visibilityKm, String text, int code) {
            this.tempC = tempC;
            this.humidity = humidity;
            this.visibilityKm = visibilityKm;
            this.text = text;
            this.code = code;
        }
    }

    private final String iconBase;
    private final Map<String, List<Condition>> weather = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** iconBase: where the icons are served, e.g. a FeedStandIn url("icons/") */
    public WeatherStandIn(String iconBase) {
        this.iconBase = iconBase;
    }

    /** now, then today's and the following days' conditions */
    public void putWeather(String query, String name, Condition now, Condition... days) {
        List<Condition> conditions = new CopyOnWriteArrayList<>();
        conditions.add(now);
        conditions.addAll(List.of(days));
        weather.put(query, conditions);
        names.put(query, name);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString().replaceAll("/{2,}", "/");
        requests.add(uri);
        String version = uri.replaceFirst("^.*/weather/([^/]+)/forecast.*$", "$1");
        int q = uri.indexOf('?');
        Map<String, String> query = SocialProxyStandIn.parseQuery(q < 0 ? "" : uri.substring(q + 1));
        List<Condition> conditions = weather.get(query.getOrDefault("q", ""));
        if (conditions == null || !uri.contains("/forecast")) {
            FeedStandIn.respond(exchange, 404, "application/json", "{\"error\":\"no such location\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = "v2".equals(version) ? ".svg" : ".png";
        JsonObject location = new JsonObject();
        location.addProperty("name", names.get(query.get("q")));
        JsonObject body = new JsonObject();
        body.add("location", location);
        Condition now = conditions.get(0);
        JsonObject current = new JsonObject();
        current.addProperty("temp_c", now.tempC);
        current.addProperty("temp_f", fahrenheit(now.tempC));
        current.addProperty("humidity", now.humidity);
        current.addProperty("vis_km", now.visibilityKm);
        current.addProperty("vis_miles", Math.round(now.visibilityKm / 1.609));
        current.add("condition", condition(now, ext));
        body.add("current", current);
        JsonArray forecastDays = new JsonArray();
        int days = Integer.parseInt(query.getOrDefault("days", "1"));
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int i = 1; i < conditions.size() && i <= days; i++) {
            Condition c = conditions.get(i);
            JsonObject day = new JsonObject();
            // The daily high and low are always the stored temperature plus and minus 3 °C, so a
            // day set at 20 °C reports a maxtemp_c of 23 and a mintemp_c of 17; a real forecast
            // reports them separately.
            day.addProperty("maxtemp_c", c.tempC + 3);
            day.addProperty("maxtemp_f", fahrenheit(c.tempC + 3));
            day.addProperty("mintemp_c", c.tempC - 3);
            day.addProperty("mintemp_f", fahrenheit(c.tempC - 3));
            day.addProperty("avgtemp_c", c.tempC);
            day.addProperty("avgtemp_f", fahrenheit(c.tempC));
            day.addProperty("avghumidity", c.humidity);
            day.addProperty("avgvis_km", c.visibilityKm);
            day.addProperty("avgvis_miles", Math.round(c.visibilityKm / 1.609));
            day.add("condition", condition(c, ext));
            JsonObject forecastDay = new JsonObject();
            // Forecast days are dated from today in UTC, so the first day after now is today's
            // date, whatever time zone the queried location is in.
            forecastDay.addProperty("date", today.plusDays(i - 1).toString());
            forecastDay.add("day", day);
            forecastDays.add(forecastDay);
        }
        JsonObject forecast = new JsonObject();
        forecast.add("forecastday", forecastDays);
        body.add("forecast", forecast);
        FeedStandIn.respond(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject condition(Condition c, String ext) {
        JsonObject condition = new JsonObject();
        condition.addProperty("text", c.text);
        condition.addProperty("code", c.code);
        condition.addProperty("icon", iconBase + c.code + ext);
        return condition;
    }

    private static long fahrenheit(int celsius) {
        return Math.round(celsius * 9 / 5.0 + 32);
    }
}
