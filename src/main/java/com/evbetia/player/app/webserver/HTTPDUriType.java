/*
 * Maps request paths to handled endpoints; lookup is a linear, exact, case-sensitive comparison,
 * so "/Add" or "/add/" yields null, which callers treat as an error.
 */
package com.evbetia.player.app.webserver;

public enum HTTPDUriType {
    ADD            ("/add"),
    MINUS          ("/minus"),
    RESET_COUNTER  ("/resetCounter"),
    EVENT          ("/event"),
    GET_PROPS      ("/getProps");

    private final String uri;

    HTTPDUriType(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public static HTTPDUriType getHTTPDUriTypeByUri(String uri) {
        for (HTTPDUriType type : HTTPDUriType.values()) {
            if (type.getUri().equals(uri)) {
                return type;
            }
        }
        return null;
    }
}
