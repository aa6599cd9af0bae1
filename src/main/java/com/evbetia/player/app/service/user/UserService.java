/*
 * Holds the logged-in user and the session data behind it, keeping an encoded copy in the
 * environment preferences so a login survives restarts. The constructor first moves any copy out
 * of the player store. It then decodes the stored JSON with a key derived from the environment
 * seed and restores the user only if the data is unexpired and names the current server. A
 * password login (asynchronous httpsPost) or an SSO result takes the "_nvs." cookie, stores user,
 * session token, a six-day expiry and the server, then notifies login and logged-in listeners and
 * reports the device login. getSessionParams later turns that data into request parameters.
 */
package com.evbetia.player.app.service.user;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.ServiceChangeDispatcher;
import com.evbetia.player.app.service.ServiceResultDispatcher;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.login.LoginException;

import kotlin.Lazy;

import org.apache.commons.codec.binary.Hex;
import org.koin.java.KoinJavaComponent;

public class UserService extends AbstractHttpService {
    /**
     * Preferences key holding the encoded LoginData JSON.
     */
    public static final String KEY_LOGIN_DATA = "login.data";

    public static final String USER_URI = "Server/user";
    public static final String LOGIN_URI = USER_URI + "/sslLogin";
    /**
     * Prefix of the HMAC key in generateClientToken; getClientKey() is appended to it.
     */
    protected static final String CLIENT_KEY = "CLIENT_KEY_PLACEHOLDER";

    static Gson gson = new Gson();

    /**
     * Resolved through Koin only when getValue() is called, which happens after a successful
     * login.
     */
    private Lazy<IDevicePullingService> deviceService = KoinJavaComponent.<IDevicePullingService>inject(IDevicePullingService.class);

    ServiceResultDispatcher<User> loginListeners;
    ServiceChangeDispatcher loggedoutListeners;
    ServiceChangeDispatcher loggedinListeners;

    /**
     * Non-null means logged in. It can be null while loginData is still set, which lets
     * validateServer bring the user back when the server matches again.
     */
    private User user;
    /**
     * Gson shape of the password-login answer; only user is read here.
     */
    public static class LoginResult extends ResultEntity {
        @Expose
        User user;
        @Expose
        String serverTime;
        @Expose
        String envType;
    }

    /**
     * Session data last restored or created; null before any login, after logout and after a
     * failed restore.
     */
    private LoginData loginData;

    public static class LoginData {
        @Expose
        private String server;

        @Expose
        private String sessionToken;

        @Expose
        private Long expires;

        @Expose
        private User user;

        public LoginData() {
        }

        public String getServer() {
            return server;
        }

        public void setServer(String server) {
            this.server = server;
        }

        /**
         * expires is in milliseconds on the TimeProvider clock; the data counts as expired only
         * strictly after that instant.
         */
        private boolean isExpired() {
            return TimeProvider.currentTimeMillis() > expires;
        }

        public void setExpires(Long expires) {
            this.expires = expires;
        }

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public String getToken() {
            return sessionToken;
        }

        /**
         * The user check comes first, so data with no user fails with that message even when it is
         * also expired.
         */
        public void validate() throws LoginException {
            if (user == null) {
                throw new LoginException("Login error: no user");
            }

            if (isExpired()) {
                throw new LoginException("Login expired, please login again");
            }
        }

    }

    public UserService(IAppContext appContext) {
        super(appContext);

        // Migration runs before the read below, so data found only in the player store is restored
        // in this same construction.
        migrateLoginDataIfNeeded();

        loginListeners = new ServiceResultDispatcher<User>(appContext);
        loggedoutListeners = new ServiceChangeDispatcher(appContext);
        loggedinListeners = new ServiceChangeDispatcher(appContext);

        logDebug("Reading stored login data");
        String loginStoredData = getStoredLoginData();
        logDebug("Login data found: " + (loginStoredData != null));

        if (loginStoredData != null) {
            try {
                // Same derivation as generateKeyValue: each seed value is XORed with c, which
                // starts at 17 and grows by 0, 1, 2, … (c += i++, the extra '+' being unary). The
                // first three values are therefore XORed with 17, 17 and 18.
                StringBuilder key = new StringBuilder();
                int c = 17, i = 0;

                for (Integer b : appContext.getEnvSeed()) {
                    key.append((char) (b ^ c));
                    c += + i++;
                }

                logDebug("Decrypting login data");
                // cdecode must get the same key that cencode used at login. Otherwise the result
                // is not valid JSON and the catch branch clears the stored data.
                loginStoredData = Strings.cdecode(key.toString(), loginStoredData).toString();

                loginData = gson.fromJson(new StringReader(loginStoredData), LoginData.class);
                String server = appContext.getAppServerUrl("");

                // In either case loginData stays set and the preference is not removed; only user
                // is cleared.
                if (loginData.isExpired() || !server.equals(loginData.server )) {
                    if (loginData.isExpired()) {
                        logError("login data is expired, expiration time: " + loginData.expires);
                    }

                    if (!server.equals(loginData.server)) {
                        logError("login server mismatch: stored=" + loginData.server + ", current=" + server);
                    }

                    user = null;
                } else {
                    user = loginData.user;
                }

                if (user != null) {
                    logDebug("User successfully restored: " + user.loginName);
                }

            } catch (Exception e) {
                // Any failure while decoding, parsing or checking deletes the preference, so the
                // next start does not try the same data again.
                logError("error restoring login data", e);
                removeStoredLoginData();
                loginData = null;
                user = null;
            }
        } else {
            logDebug("No stored login data found");
        }
    }

    /**
     * Compares the current server URL with the stored one. A mismatch drops only the in-memory
     * user and notifies logged-out listeners, leaving loginData and storage as they are; a match
     * re-attaches loginData.user.
     */
    public void validateServer() {
        String server = appContext.getAppServerUrl("");

        logDebug("Current server: " + server + ", stored server: " +
                (loginData != null ? loginData.server : "null"));

        if (user != null) {
            if (!server.equals(loginData.server)) {
                logDebug("Server mismatch - logging out user");
                user = null;
                loggedoutListeners.dispatch();
            }
        } else {
            if (loginData != null && server.equals(loginData.server)) {
                logDebug("Server matches - restoring user");
                user = loginData.user;
            }
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * Changes only the in-memory user; loginData and the stored preference are untouched.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public ServiceResultDispatcher<User> getLoginListeners() {
        return loginListeners;
    }

    public ServiceChangeDispatcher getLoggedOutListeners() {
        return loggedoutListeners;
    }

    public ServiceChangeDispatcher getLoggedInListeners() {
        return loggedinListeners;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    /**
     * State and storage are cleared before dispatch, so logged-out listeners already see
     * isLoggedIn() as false.
     */
    public void logout() {
        logDebug("Logout() invoked");
        user = null;
        loginData = null;
        removeStoredLoginData();
        loggedoutListeners.dispatch();
    }

    public void login(String username, String password) {
        Map<String, String> params = new HashMap<String, String>(2);
        params.put("username", username);
        // Only the SHA-256 of the password is posted; the answer arrives later in the handler
        // below.
        params.put("password", Strings.sha256(password));

        httpsPost(appContext.getAppServerUrl(LOGIN_URI), params, new IResultHandler() {

            @Override
            public void onResult(AsyncRequestToken request, String data, HttpURLConnection connection) {
                try {
                    LoginResult loginResult = gson.fromJson(new StringReader(data), LoginResult.class);

                    // A well-formed but unsuccessful answer goes to onError with the server's
                    // message.
                    if (!loginResult.isSuccessfull()) {
                        onError(request, new LoginException("Login failed: " + data),
                                loginResult.getMessage("Login failed "));
                        return;
                    }

                    // Only cookies starting with "_nvs." count; if several match, the last one
                    // wins.
                    List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
                    String loginToken = null;

                    for (String cookie : cookies) {
                        if (cookie.startsWith("_nvs.")) {
                            loginToken = cookie;
                        }
                    }

                    // Thrown inside the try, so it is caught below and reported as "Internal
                    // error: bad login data", wrapping this exception.
                    if (loginToken == null) {
                        throw new LoginException("login cookie is missing");
                    }

                    user = loginResult.user;
                    loginData = new LoginData();
                    loginData.user = user;
                    // The cookie's quoted value is Base64-encoded once more before it is kept as
                    // the session token.
                    loginData.sessionToken = Strings.base64(extractNvsToken(loginToken).getBytes());
                    // 3600000 * 24 * 6 = 518,400,000 ms (six days), which fits in an int before
                    // being added to the long time.
                    loginData.expires = TimeProvider.currentTimeMillis() + 3600000 * 24 * 6; // 6 days
                    loginData.server = appContext.getAppServerUrl("");

                    // encrypt data
                    StringBuilder key = new StringBuilder();
                    int c = 17, i = 0;

                    for (Integer b : appContext.getEnvSeed()) {
                        key.append((char) (b ^ c));
                        c += + i++;
                    }

                    StringBuilder loginStoredData = new StringBuilder();
                    gson.toJson(loginData, loginStoredData);

                    // The constructor later reverses this with cdecode and the same seed-derived
                    // key.
                    String enc = Strings.cencode(key.toString(), loginStoredData.toString()).toString();

                    setStoredLoginData(enc);

                    // Listeners run only after the encoded data is stored: first login listeners
                    // with the user, then logged-in listeners, then the device login.
                    loginListeners.dispatchResult(request, user);
                    loggedinListeners.dispatch();

                    deviceService.getValue().sendDeviceLogin();
                } catch (Exception e) {
                    // Any exception from the steps above, the missing-cookie one included, is
                    // wrapped and reported through onError.
                    onError(request, new Exception("Internal error: bad login data", e),
                            "Internal error: bad login data");
                }
            }

            @Override
            public void onError(AsyncRequestToken request, Exception exc, String errorMessage) {
                // Clears only user; loginData and the stored preference keep whatever they held.
                user = null;
                appContext.getLogger().warn(this, errorMessage, exc);
                loginListeners.dispatchError(request, exc, errorMessage);
            }
        });
    }

    /**
     * Completes a single sign-on: the answer of Server/user/ssoAuth carries the user, its
     * Set-Cookie header the session cookie; the login is stored like a password login.
     */
    public void login(com.evbetia.player.app.service.user.dto.LoginResult loginResult,
                      Map<String, List<String>> headers) throws LoginException {
        // A failure here is both dispatched to login listeners, with a null request token, and
        // thrown to the caller.
        if (loginResult == null || !loginResult.isSuccessfull() || loginResult.getUser() == null) {
            LoginException exc = new LoginException("SSO login failed");
            loginListeners.dispatchError(null, exc,
                    loginResult != null ? loginResult.getMessage("Login failed ") : "Login failed");
            throw exc;
        }
        String loginToken = null;
        // Header names are compared case-insensitively and null keys are skipped, because
        // HttpURLConnection header maps keep the status line under a null key.
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null || !header.getKey().equalsIgnoreCase("Set-Cookie") || header.getValue() == null) {
                continue;
            }
            for (String cookie : header.getValue()) {
                if (cookie != null && cookie.startsWith("_nvs.")) {
                    loginToken = cookie;
                }
            }
        }
        if (loginToken == null) {
            LoginException exc = new LoginException("login cookie is missing");
            loginListeners.dispatchError(null, exc, "login cookie is missing");
            throw exc;
        }

        user = loginResult.getUser();
        loginData = new LoginData();
        loginData.user = user;
        loginData.sessionToken = Strings.base64(extractNvsToken(loginToken).getBytes());
        loginData.expires = TimeProvider.currentTimeMillis() + 3600000 * 24 * 6; // 6 days
        loginData.server = appContext.getAppServerUrl("");

        StringBuilder loginStoredData = new StringBuilder();
        gson.toJson(loginData, loginStoredData);
        // generateKeyValue gives the same key as the inline loops in the constructor and the
        // password login, so either login path can be restored.
        setStoredLoginData(Strings.cencode(generateKeyValue(appContext), loginStoredData.toString()).toString());

        loginListeners.dispatchResult(null, user);
        loggedinListeners.dispatch();

        deviceService.getValue().sendDeviceLogin();
    }

    /**
     * The key of the stored-login encoding, derived from the environment seed.
     */
    public static String generateKeyValue(IAppContext appContext) {
        // One character per seed value, so the key is as long as the seed.
        StringBuilder key = new StringBuilder();
        int c = 17, i = 0;

        for (Integer b : appContext.getEnvSeed()) {
            key.append((char) (b ^ c));
            c += + i++;
        }
        return key.toString();
    }

    /**
     * Takes the value between the quotes after the first '='. For example, in _nvs.s="abc"; Path=/
     * the '=' is at index 6, start becomes 8 (after ="), and the next '"' ends the result "abc".
     */
    private String extractNvsToken(String nvsCookie) {
        int startIdx = nvsCookie.indexOf('=');
        startIdx += 2;
        int endIdx = nvsCookie.indexOf('\"', startIdx);
        return nvsCookie.substring(startIdx, endIdx);
    }

    /**
     * Throws when there is no loginData, no user in it, or it has expired. Otherwise it adds
     * _nc_token and _nvusc to the caller's map. It reads loginData rather than user, so it still
     * works after validateServer has dropped the user.
     */
    public void getSessionParams(Map<String, String> params) throws LoginException {
        if (loginData == null) {
            String msg = "not logged in";
            throw new LoginException(msg);
        }

        loginData.validate();

        params.put("_nc_token", generateClientToken());
        params.put("_nvusc", loginData.sessionToken);
    }

    /**
     * Builds "u=<loginName>&ts=<hex millis>&tk=<hex HMAC-MD5 of loginName+ts>" and Base64-encodes
     * the whole string. For example, name "ann" with ts "1a2b" signs "ann1a2b" and ends in a
     * 32-character hex digest.
     */
    private String generateClientToken() throws LoginException {
        String loginName = loginData.getUser().loginName;
        String ts = Long.toHexString(TimeProvider.currentTimeMillis());

        StringBuilder token = new StringBuilder();

        token.append("u=");
        token.append(loginName);
        token.append("&");

        token.append("ts=");
        token.append(ts);

        String sigsource = loginName;
        sigsource += ts;

        token.append("&tk=");

        try {
            Mac mac = Mac.getInstance("HmacMD5");
            // The key bytes use the platform default charset, while the signed text below uses
            // UTF-8.
            SecretKeySpec sks = new SecretKeySpec((CLIENT_KEY + getClientKey()).getBytes(), "HmacMD5");
            mac.init(sks);

            byte[] digest = mac.doFinal(sigsource.getBytes(Strings.UTF8));
            token.append(Hex.encodeHex(digest));

            return Strings.base64(token.toString().getBytes(Strings.UTF8));
        } catch (Exception e) {
            // Any crypto or encoding failure surfaces as a RuntimeException, not as the declared
            // LoginException.
            throw new RuntimeException("error encoding", e);
        }
    }

    /**
     * Migration: copy login data from the player store to the main preferences
     * if the main preferences don't hold it yet
     */
    private void migrateLoginDataIfNeeded() {
        // Failures are only logged, so construction always goes on to the normal read.
        try {
            // Check if data exists in new location
            String mainPrefsData = getStoredLoginData();
            if (mainPrefsData != null) {
                return; // Already migrated
            }

            // Try to read from old location (player store)
            String runtimeData = appContext.getPlayerStore().getString("login.data");

            // The value is copied unchanged; it is decoded only afterwards by the constructor.
            if (runtimeData != null) {
                // Copy to new location
                setStoredLoginData(runtimeData);

                // Clear old location
                appContext.getPlayerStore().remove("login.data");

                appContext.getLogger().info(this, "Migrated login data from runtime store to main preferences");
            }
        } catch (Exception e) {
            appContext.getLogger().error(this, "Failed to migrate login data", e);
        }
    }

    /**
     * Returns null when nothing is stored, which the constructor and migration treat as no login
     * data.
     */
    private String getStoredLoginData() {
        return appContext.getEnvConf().getPreferences().getString(KEY_LOGIN_DATA);
    }

    private void setStoredLoginData(String data) {
        appContext.getEnvConf().getPreferences().putString(KEY_LOGIN_DATA, data);
    }

    public LoginData getLoginData() {
        return loginData;
    }

    /**
     * Testing method - set login data directly
     */
    public void setLoginDataForTesting(LoginData loginData) {
        this.loginData = loginData;
    }

    /**
     * Testing method - set user directly
     */
    public void setUserForTesting(User user) {
        this.user = user;
    }

    private void removeStoredLoginData() {
        appContext.getEnvConf().getPreferences().remove(KEY_LOGIN_DATA);
    }
}
