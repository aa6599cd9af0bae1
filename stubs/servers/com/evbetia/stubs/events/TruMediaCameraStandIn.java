/*
 * Stand-in for a TruMedia audience camera: GET /promStatus.cgi?camIndex=0 answers the current
 * counts as <PROM><Ad><Presence|Viewers><General><Detailed><Males|Females><Children|Adults|Seniors>N.
 */
package com.evbetia.stubs.events;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class TruMediaCameraStandIn extends PlainHttpStandIn {

    /** "Presence/Males/Adults" -> count */
    private final Map<String, Integer> counts = new TreeMap<>();

    /** kind: Presence or Viewers; sex: Males or Females; age: Children, Adults or Seniors */
    public synchronized void see(String kind, String sex, String age, int count) {
        counts.put(kind + "/" + sex + "/" + age, count);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/promStatus.cgi")) {
            respond(exchange, 404, "text/plain", "not found");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><PROM><Ad><Id>1</Id>");
        for (String kind : new String[]{"Presence", "Viewers"}) {
            // The General/Total element is always written as 0 here, whatever the detailed counts
            // are, so it never reflects the counts that see has stored.
            xml.append('<').append(kind).append("><General><Total>0</Total><Detailed>");
            for (String sex : new String[]{"Males", "Females"}) {
                xml.append('<').append(sex).append('>');
                for (String age : new String[]{"Children", "Adults", "Seniors"}) {
                    xml.append('<').append(age).append('>')
                            .append(counts.getOrDefault(kind + "/" + sex + "/" + age, 0))
                            .append("</").append(age).append('>');
                }
                xml.append("</").append(sex).append('>');
            }
            xml.append("</Detailed></General></").append(kind).append('>');
        }
        respond(exchange, 200, "text/xml", xml.append("</Ad></PROM>").toString());
    }
}
