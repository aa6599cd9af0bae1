/*
 * Serves the console's HTTP requests, but only once the Authorization header matches the HTTP
 * Basic value built in the constructor from the user name and password. Paths under /service/ run
 * a ControlCommandRouter command, chosen by the "method" query parameter, against the player API
 * bound through the client, and answer with the command's result map as JSON. Any other path gets
 * a small greeting page with a name form.
 */
package com.evbetia.player.app.console.http;

import com.google.gson.Gson;
import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.console.api.ControlCommandRouter;
import com.evbetia.player.app.webserver.NanoHTTPD;

import com.evbetia.player.util.Strings;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class SignageHTTPD extends NanoHTTPD {
    static final String SERVICE_PATH = "/service/";
    Gson gson = new Gson();
    IPlayerApiServiceClient apiClient;
    /**
     * Full expected header value, "Basic " plus the encoded "user:password", compared whole and
     * case-sensitively on every request.
     */
    String authorization;

    public SignageHTTPD(IPlayerApiServiceClient apiClient, int port, String userName, String password) {
        super(port);
        this.apiClient = apiClient;
        this.authorization = "Basic " + Strings.base64((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Only a request with the console's user and password (HTTP Basic) is served.
        if (!authorization.equals(session.getHeaders().get("authorization"))) {
            Response response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
            response.addHeader("WWW-Authenticate", "Basic realm=\"console\"");
            return response;
        }
        Method method = session.getMethod();
        String uri = session.getUri();
        Map<String, String> params = session.getFirstParams();

        // For example GET /service/x?method=FOO leaves uri "x" and runs command FOO; the reply is
        // status 200 even when the map reports an error.
        if (uri.startsWith(SERVICE_PATH)) {
            uri = uri.substring(SERVICE_PATH.length());
            Map<String, Object> result = invokeService(uri, params, session);
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", gson.toJson(result));
        }

        System.out.println(method + " '" + uri + "' ");

        String result = "<html><body><h1>Hello server</h1>\n";
        // Without a username parameter the form is shown; submitting it reloads this page with the
        // name in the query.
        if (params.get("username") == null) {
            result +=
                    "<form action='?' method='get'>\n"
                            + "  <p>Your name: <input type='text' name='username'></p>\n"
                            + "</form>\n";
        } else {
            // escape user input before echoing it into the page
            result += "<p>Hello, " + StringEscapeUtils.escapeHtml4(params.get("username")) + "!</p>";
        }

        return newFixedLengthResponse( result + "</body></html>\n" );
    }

    private Map<String, Object> invokeService(String uri, Map<String, String> params, NanoHTTPD.IHTTPSession session) {
        // LinkedHashMap keeps insertion order, so the JSON lists fields in the order the command
        // and setError added them.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        ControlCommandRouter service = null;
        try {
            // Any exception from the lookup, such as an unknown or missing name, leaves service
            // null and records an error instead of running a command.
            service = ControlCommandRouter.valueOf(params.get("method"));
        } catch (Exception e) {
            setError(result, "command '" + params.get("method") + "'not found");
        }

        if (service != null) {
            try {
                // The API is bound on each request with a wait limit of 5 * 1000; a failure there,
                // like one inside the command, is caught below and reported in the map.
                IPlayerApi api = getPlayerApi();
                service.invoke(api, params, result);
            }
            catch (Throwable ex) {
                setError(result, "command error: " + ex);
            }
        }
        return result;
    }

    private void setError(Map<String, Object> result, String errorMsg) {
        // Overwrites any status and detail the command already put, so a failed run ends with
        // status "error".
        result.put("status", "error");
        result.put("detail", errorMsg);
    }

    public IPlayerApi getPlayerApi() throws Throwable {
        return apiClient.bindAndWait(5 * 1000);
    }


}
