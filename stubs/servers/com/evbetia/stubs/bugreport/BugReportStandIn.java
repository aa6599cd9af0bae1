/*
 * Stand-in for the bug-report server that the player uploads its debug-info zip to. It serves
 * HTTPS on 127.0.0.1 (an ephemeral port, the certificate of stubs/servers/standin-key.p12):
 * POST /api/auth/in with {"username","password"} checks the user it was given and answers a
 * session cookie; POST /bugreport/submit?description=... with that cookie and a multipart body
 * keeps the "binaryFile" part and answers {"id","link"} of the new report. It runs on NanoHTTPD,
 * which sends header names as given (the JDK's server would send "Set-cookie").
 */
package com.evbetia.stubs.bugreport;

import com.evbetia.stubs.backend.ContentBackendStandIn;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;


public class BugReportStandIn {

    /** A report as it was submitted. */
    public static class Report {
        public final String id;
        public final String description;
        public final byte[] zip;

        Report(String id, String description, byte[] zip) {
            this.id = id;
            this.description = description;
            this.zip = zip;
        }
    }

    private static final Gson GSON = new Gson();

    private final String user;
    private final String password;
    private final List<String> sessions = new CopyOnWriteArrayList<>();
    public final List<Report> reports = new CopyOnWriteArrayList<>();
    private NanoHTTPD server;

    public BugReportStandIn(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public synchronized void start() throws Exception {
        server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    return handle(session);
                } catch (IOException e) {
                    return json(Response.Status.INTERNAL_ERROR, "{\"error\":\"" + e + "\"}");
                }
            }
        };
        server.makeSecure(ContentBackendStandIn.ssl().getServerSocketFactory(), null);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** "https://127.0.0.1:port", the bug-report URL to give the player (it appends the paths) */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getListeningPort();
    }

    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        for (int read = 0, n; read < body.length && (n = session.getInputStream().read(body, read, body.length - read)) > 0; ) {
            read += n;
        }
        String path = session.getUri();
        boolean post = session.getMethod() == NanoHTTPD.Method.POST;
        if (path.equals("/api/auth/in") && post) {
            JsonObject login = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            if (login != null && login.has("username") && login.has("password")
                    && user.equals(login.get("username").getAsString()) && password.equals(login.get("password").getAsString())) {
                String session1 = UUID.randomUUID().toString();
                sessions.add(session1);
                NanoHTTPD.Response response = json(NanoHTTPD.Response.Status.OK, "{\"status\":\"ok\"}");
                response.addHeader("Set-Cookie", "BRSESSION=" + session1 + "; Path=/; HttpOnly");
                return response;
            }
            return json(NanoHTTPD.Response.Status.UNAUTHORIZED, "{\"error\":\"bad credentials\"}");
        } else if (path.equals("/bugreport/submit") && post) {
            String cookie = session.getHeaders().get("cookie");
            if (cookie == null || !sessions.contains(cookie.replaceAll(".*BRSESSION=([^;]*).*", "$1"))) {
                return json(NanoHTTPD.Response.Status.FORBIDDEN, "{\"error\":\"not logged in\"}");
            }
            String contentType = session.getHeaders().get("content-type");
            byte[] zip = contentType == null ? null : part(body, contentType.replaceAll(".*boundary=", ""), "binaryFile");
            if (zip == null) {
                return json(NanoHTTPD.Response.Status.BAD_REQUEST, "{\"error\":\"no binaryFile part\"}");
            }
            List<String> description = session.getParameters().get("description");
            String id = Integer.toString(reports.size() + 1);
            reports.add(new Report(id, description == null ? "" : description.get(0), zip));
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id);
            answer.addProperty("link", baseUrl() + "/bugreport/view/" + id);
            return json(NanoHTTPD.Response.Status.OK, answer.toString());
        }
        return json(NanoHTTPD.Response.Status.NOT_FOUND, "{\"error\":\"not found\"}");
    }

    /** The content of the multipart part of the given field name, or null. */
    static byte[] part(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                return content;
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static NanoHTTPD.Response json(NanoHTTPD.Response.Status status, String json) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", json);
    }
}
