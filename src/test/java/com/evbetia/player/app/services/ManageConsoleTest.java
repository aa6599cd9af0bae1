/*
 * Tests the HTTP manage console and the player API binder under Robolectric. The console test
 * writes the console settings into the default shared preferences and enables the console through
 * AppContext. The command that the app sends to ManageConsoleService is then fed to a
 * Robolectric-built service, because the host only records it. Requests go through the static
 * request helpers, which return the body of error answers too. The binder test reaches
 * PlayerApiService through a Stub.Proxy, the way a client in another process would.
 */
package com.evbetia.player.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The manage console over HTTP and the player API binder. */
@RunWith(RobolectricTestRunner.class)
public class ManageConsoleTest {

    @Test
    public void theConsoleSettingStartsTheServerThatAnswersCommands() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IAppContext appContext = AppContext.getInstance();
        AppContext.sharedStore().setScreenKey("S7");
        // The port is written to the preferences as a string, the form the console setting is
        // stored in.
        int port = freePort();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("manageConsoleEnable", true).putString("manageConsolePort", "" + port)
                .putString("manageConsolePassword", "pw").commit();

        // as the settings screen does on a change of the console switch
        assertTrue(appContext.enableManageConsole(true, false));
        // startCommand(0, 1) runs the recorded command with no flags and start id 1.
        Intent start = nextStarted(ManageConsoleService.class);
        ServiceController<ManageConsoleService> service = Robolectric.buildService(ManageConsoleService.class, start).create().startCommand(0, 1);

        String base = "http://127.0.0.1:" + port;
        // A request with no credentials, and one with an empty password, both get the plain
        // "Unauthorized" body.
        assertEquals("Unauthorized", get(base + "/service/?method=getPlayerInfo"));
        assertEquals("Unauthorized", request("GET", base + "/", null, null, "Basic " + Base64.getEncoder().encodeToString("admin:".getBytes())));
        JsonObject info = json(get(base + "/service/?method=getPlayerInfo", "admin:pw"));
        assertEquals(appContext.getPlayerInfo().getPlayerId(), info.get("playerId").getAsString());
        assertEquals("S7", info.get("screenKey").getAsString());
        long time = json(get(base + "/service/?method=getTime", "admin:pw")).get("time").getAsLong();
        // The server's time only has to be within a minute of the test's clock.
        assertTrue(Math.abs(time - System.currentTimeMillis()) < 60000);

        // An unregistered method name gets a JSON answer with status "error" and a detail text
        // instead of an HTTP failure.
        JsonObject error = json(get(base + "/service/?method=reboot", "admin:pw"));
        assertEquals("error", error.get("status").getAsString());
        assertEquals("command 'reboot'not found", error.get("detail").getAsString());
        assertTrue(get(base + "/", "admin:pw").contains("<h1>Hello server</h1>"));
        // %3Cb%3E decodes to <b>, which the page must return as &lt;b&gt;.
        assertTrue("the demo page escapes its input", get(base + "/?username=%3Cb%3E", "admin:pw").contains("Hello, &lt;b&gt;!"));

        appContext.enableManageConsole(false, false);
        // Turning the console off sends another command, which is run with start id 2. After that,
        // connecting to the port must be refused.
        service.withIntent(nextStarted(ManageConsoleService.class)).startCommand(0, 2);
        try (Socket socket = new Socket("127.0.0.1", port)) {
            fail("the console stops listening with its switch");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void thePlayerApiAnswersOverItsBinder() throws Exception {
        AppContext.sharedStore().setScreenKey("S8");
        // onBind returns the service's binder, which the proxy below calls through transactions.
        IBinder binder = Robolectric.buildService(PlayerApiService.class).create().get()
                .onBind(new Intent(RuntimeEnvironment.getApplication(), PlayerApiService.class));
        // a client in another process gets a proxy that sends transactions
        PlayerApiServiceA remote = new PlayerApiServiceA.Stub.Proxy(binder);
        // The client wrapper turns the proxy's call into PlayerInfoData.
        PlayerInfoData info = new PlayerApiService.PlayerApiServiceA_ClientWrapper(remote).getPlayerInfo();
        assertEquals(AppContext.getInstance().getPlayerInfo().getPlayerId(), info.playerId);
        assertEquals("S8", info.screenKey);
        assertNotNull(info.playState);

        List<String> data = new ArrayList<>();
        try {
            // A name the service does not register throws a RuntimeException carrying the unknown
            // name.
            remote.getPlayerInfo("restart", data);
            fail("only registered methods are served");
        } catch (RuntimeException expected) {
            assertEquals("no such method: 'restart'", expected.getMessage());
        }
    }

    /** The next command the app sent to the given service (the host runs it), skipping those to others. */
    public static Intent nextStarted(Class<?> service) {
        // Each getNextStartedService call removes the intent it returns. Intents for other
        // services are therefore dropped on the way, and the loop ends with null once the queue is
        // empty.
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is read and then released when the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    public static String get(String url) throws IOException {
        return request("GET", url, null, null);
    }

    /** A GET with the given user and password (user:password), as the manage console asks. */
    static String get(String url, String credentials) throws IOException {
        // For example, "admin:pw" is sent as "Basic YWRtaW46cHc=".
        return request("GET", url, null, null, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
    }

    public static String request(String method, String url, String contentType, byte[] body) throws IOException {
        return request(method, url, contentType, body, null);
    }

    /** Sends a request and answers the body, of an error status too. */
    static String request(String method, String url, String contentType, byte[] body, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        // The connect and read limits keep a silent server from hanging the test.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // A body is written only when one is given, together with its content type.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body);
        }
        // getInputStream throws for status 400 and above, so the error stream is read instead.
        // That is how a 401 yields "Unauthorized" as text.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The error stream can be null when there is no body, which gives an empty string.
        if (in != null) {
            in.transferTo(out);
            in.close();
        }
        return out.toString("UTF-8");
    }
}
