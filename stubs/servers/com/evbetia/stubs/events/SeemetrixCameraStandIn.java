/*
 * Stand-in for a Seemetrix audience camera: GET / answers the current counts as
 * <result><presence|viewers><detailed><males|females><children|youngs|adults|seniors>N</...>.
 */
package com.evbetia.stubs.events;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class SeemetrixCameraStandIn extends PlainHttpStandIn {

    /** "presence/males/adults" -> count */
    private final Map<String, Integer> counts = new TreeMap<>();

    /** kind: presence or viewers; sex: males or females; age: children, youngs, adults or seniors */
    public synchronized void see(String kind, String sex, String age, int count) {
        counts.put(kind + "/" + sex + "/" + age, count);
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><result><camera>1</camera>");
        for (String kind : new String[]{"presence", "viewers"}) {
            xml.append('<').append(kind).append("><total>0</total><detailed>");
            for (String sex : new String[]{"males", "females"}) {
                xml.append('<').append(sex).append('>');
                for (String age : new String[]{"children", "youngs", "adults", "seniors"}) {
                    xml.append('<').append(age).append('>')
                            .append(counts.getOrDefault(kind + "/" + sex + "/" + age, 0))
                            .append("</").append(age).append('>');
                }
                xml.append("</").append(sex).append('>');
            }
            xml.append("</detailed></").append(kind).append('>');
        }
        respond(exchange, 200, "text/xml", xml.append("</result>").toString());
    }
}
