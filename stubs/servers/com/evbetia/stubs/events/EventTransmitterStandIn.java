/*
 * Stand-in for a custom external event transmitter on the LAN: GET /events answers the event codes
 * that came in since the last poll, as <events><event code="..."/></events>.
 */
package com.evbetia.stubs.events;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventTransmitterStandIn extends PlainHttpStandIn {

    private final List<String> pending = new ArrayList<>();

    /** Codes the transmitter reports on its next poll. */
    public synchronized void send(String... codes) {
        Collections.addAll(pending, codes);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/events")) {
            respond(exchange, 404, "text/plain", "not found");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><events>");
        for (String code : pending) {
            xml.append("<event code=\"").append(code).append("\"/>");
        }
        pending.clear();
        respond(exchange, 200, "text/xml", xml.append("</events>").toString());
    }
}
