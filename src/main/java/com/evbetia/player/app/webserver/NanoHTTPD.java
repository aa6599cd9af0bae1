/*
 * Extends the NanoHTTPD library server so that subclasses answer requests through
 * serve(IHTTPSession), which takes the project's session type. The library calls the final serve
 * override for each request. That override passes the session on unchanged if it already has the
 * project's type, or wraps it in Session, which forwards every call to the library session and
 * adds getFirstParams. The Status enum and the newFixedLengthResponse factories build the
 * responses that serve returns, with text bodies always encoded as UTF-8.
 */
package com.evbetia.player.app.webserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The project's NanoHTTPD: the served NanoHTTPD 2.3.1 (org.nanohttpd:nanohttpd, package fi.iki.elonen)
 * with the two members the project's servers use beyond it: {@link IHTTPSession#getFirstParams()} and
 * {@link Response.Status#getDescriptionText()}.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    /** A request session; the first value of each parameter is available as a plain map. */
    public interface IHTTPSession extends fi.iki.elonen.NanoHTTPD.IHTTPSession {
        /**
         * Session's version maps a name that came with a null or empty value list to null, so the
         * map can contain a key whose value is null.
         */
        Map<String, String> getFirstParams();
    }

    /**
     * Reopens the library's protected constructor so the static factories below can build
     * responses of this subclass.
     */
    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {
        protected Response(IStatus status, String mimeType, InputStream data, long totalBytes) {
            super(status, mimeType, data, totalBytes);
        }

        /**
         * The only statuses this class names; any other code needs another IStatus implementation.
         */
        public enum Status implements IStatus {
            OK(200, "OK"),
            BAD_REQUEST(400, "Bad Request"),
            UNAUTHORIZED(401, "Unauthorized"),
            NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int requestStatus;
            private final String descriptionText;

            Status(int requestStatus, String descriptionText) {
                this.requestStatus = requestStatus;
                this.descriptionText = descriptionText;
            }

            @Override
            public String getDescription() {
                // Produces the status-line text, for example NOT_FOUND gives "404 Not Found",
                // while getDescriptionText gives "Not Found" alone.
                return requestStatus + " " + descriptionText;
            }

            public String getDescriptionText() {
                return descriptionText;
            }

            @Override
            public int getRequestStatus() {
                return requestStatus;
            }
        }
    }

    /**
     * totalBytes is the length the response declares and must match what the stream yields.
     */
    public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, InputStream data, long totalBytes) {
        return new Response(status, mimeType, data, totalBytes);
    }

    public static Response newFixedLengthResponse(Response.IStatus status, String mimeType, String txt) {
        // A null text gives an empty body of length 0 instead of failing.
        byte[] bytes = txt == null ? new byte[0] : txt.getBytes(StandardCharsets.UTF_8);
        // The charset is appended only to a non-null type that names none, so "text/plain" becomes
        // "text/plain; charset=UTF-8" and a type that already has "charset=" is kept as given.
        String type = mimeType != null && !mimeType.contains("charset=") ? mimeType + "; charset=UTF-8" : mimeType;
        // The declared length is the byte count, not the character count, so "é" counts as 2.
        return newFixedLengthResponse(status, type, new ByteArrayInputStream(bytes), bytes.length);
    }

    public static Response newFixedLengthResponse(String msg) {
        // Shorthand for a 200 HTML page, built through the text factory so it gets the UTF-8
        // charset.
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, msg);
    }

    /** Called by the served server for each request; hands the project's session to {@link #serve(IHTTPSession)}. */
    @Override
    public final fi.iki.elonen.NanoHTTPD.Response serve(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
        // The instanceof check means a session that already has the project's type is not wrapped
        // a second time.
        return serve(session instanceof IHTTPSession ? (IHTTPSession) session : new Session(session));
    }

    /**
     * Default answer for subclasses that do not override it: a plain-text 404.
     */
    public Response serve(IHTTPSession session) {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }

    /**
     * Adapts a library session to the project's interface; every method except getFirstParams
     * forwards to the wrapped session.
     */
    private static class Session implements IHTTPSession {
        private final fi.iki.elonen.NanoHTTPD.IHTTPSession session;

        Session(fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        @Override
        public Map<String, String> getFirstParams() {
            // Builds a new map on each call, so changes to the result do not reach the session,
            // and each name keeps only its first value: ["1","2"] becomes "1".
            Map<String, String> result = new HashMap<>();
            for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                List<String> values = e.getValue();
                result.put(e.getKey(), values == null || values.isEmpty() ? null : values.get(0));
            }
            return result;
        }

        @Override
        public void execute() throws IOException {
            session.execute();
        }

        @Override
        public CookieHandler getCookies() {
            return session.getCookies();
        }

        @Override
        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        @Override
        public InputStream getInputStream() {
            return session.getInputStream();
        }

        @Override
        public Method getMethod() {
            return session.getMethod();
        }

        /**
         * Still declared by the library interface, so it has to be forwarded even though it is
         * deprecated.
         */
        @Override
        @Deprecated
        public Map<String, String> getParms() {
            return session.getParms();
        }

        @Override
        public Map<String, List<String>> getParameters() {
            return session.getParameters();
        }

        @Override
        public String getQueryParameterString() {
            return session.getQueryParameterString();
        }

        @Override
        public String getUri() {
            return session.getUri();
        }

        @Override
        public void parseBody(Map<String, String> files) throws IOException, ResponseException {
            session.parseBody(files);
        }

        @Override
        public String getRemoteIpAddress() {
            return session.getRemoteIpAddress();
        }

        @Override
        public String getRemoteHostName() {
            return session.getRemoteHostName();
        }
    }
}
