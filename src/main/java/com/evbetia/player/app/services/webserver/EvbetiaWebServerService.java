/*
 * Starts NanoHTTPD-based web servers on a JobIntentService worker thread and keeps them in static
 * fields so other classes can stop or query them later. There are two independent slots, the main
 * server and the camera server, chosen by the EXTRA_IS_CAMERA_SERVER flag of the enqueued intent.
 * A start checks the matching slot first: a live server is kept, while a dead one is stopped and
 * cleared. A new server is then built, optionally secured with TLS, started, and stored in its
 * slot only on success.
 */
package com.evbetia.player.app.services.webserver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.TrafficStats;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.webserver.NanoHTTPD;
import com.evbetia.player.app.webserver.EvbetiaHTTPD;
import com.evbetia.player.app.webserver.EvbetiaHTTPDManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;

public class EvbetiaWebServerService extends JobIntentService {

    private static final String TAG = "EvbetiaWebServerService";
    /**
     * Every intent is enqueued under this one job id.
     */
    private static final int JOB_ID = 1;

    private static EvbetiaHTTPDManager manager;
    private static EvbetiaHTTPD evbetiaHTTPD;

    private static EvbetiaHTTPDManager cameraManager;
    private static EvbetiaHTTPD cameraHTTPD;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, EvbetiaWebServerService.class, JOB_ID, intent);
    }

    /**
     * Stops the server and resets its manager's counter before dropping both references; does
     * nothing when no main server is stored.
     */
    public static void stopWork() {
        if (evbetiaHTTPD != null) {
            evbetiaHTTPD.stop();
            if (manager != null) {
                manager.resetCounter();
            }
            manager = null;
            evbetiaHTTPD = null;
            AppContext.logger().info(TAG, "stopWebServer successful");
        }
    }

    public static void stopCameraWork() {
        if (cameraHTTPD != null) {
            cameraHTTPD.stop();
            if (cameraManager != null) {
                cameraManager.resetCounter();
            }
            cameraManager = null;
            cameraHTTPD = null;
            AppContext.logger().info(TAG, "stopCameraWebServer successful");
        }
    }

    public static boolean isCameraServerAlive() {
        // False when no camera server is stored or the stored one has stopped.
        return cameraHTTPD != null && cameraHTTPD.isAlive();
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        startWebServer(intent);
    }

    private void startWebServer(Intent intent) {
        IAppContext appContext = AppContext.getInstance();

        boolean isCameraServer = intent.getBooleanExtra(CameraServerController.EXTRA_IS_CAMERA_SERVER, false);
        // A PORT extra wins; CameraServerController always supplies it, so the fallbacks (8080 for
        // the camera, the saved preference port for the main server) apply only to intents without
        // one.
        int port = intent.getIntExtra("PORT",
                isCameraServer ? 8080 : appContext.getSharedStore().getPrefWebServerPort());
        boolean useTls = intent.getBooleanExtra("USE_TLS", false);

        // False means a live server already holds this slot, so the request is dropped even if it
        // names another port or asks for TLS.
        if (!stopExistingServer(isCameraServer, appContext)) {
            return;
        }

        EvbetiaHTTPDManager localManager = new EvbetiaHTTPDManager(AppContext.getInstance());
        EvbetiaHTTPD localHttpd = new EvbetiaHTTPD(port, localManager);
        try {
            if (!localHttpd.isAlive()) {
                // assign different counters for statistics for different TAGs
                TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
                if (useTls) {
                    String keystorePassword = intent.getStringExtra("TLS_KEYSTORE_PASSWORD");
                    makeSecure(localHttpd, keystorePassword);
                }
                localHttpd.start();
                appContext.getLogger().info(TAG, (isCameraServer ? "startCameraWebServer" : "startWebServer") + " successful");
                // The slot is filled only after start returns without an exception, so a failed
                // start leaves the slot empty.
                if (isCameraServer) {
                    cameraHTTPD = localHttpd;
                    cameraManager = localManager;
                } else {
                    evbetiaHTTPD = localHttpd;
                    manager = localManager;
                }
            }
        } catch (Exception e) {
            appContext.getLogger().error(TAG, "web server start error", e);
            // The half-started server is stopped and its counter reset before the error is shown
            // on screen in red.
            localHttpd.stop();
            localManager.resetCounter();
            appContext.displaySystemMessage(null, "Web server start error " + e.getMessage(), Color.RED);
        }
    }

    private boolean stopExistingServer(boolean isCameraServer, IAppContext appContext) {
        // The server and its manager are read from the same slot so they are cleared as a pair.
        EvbetiaHTTPD existingHttpd = isCameraServer ? cameraHTTPD : evbetiaHTTPD;
        EvbetiaHTTPDManager existingManager = isCameraServer ? cameraManager : manager;
        if (existingHttpd != null) {
            if (existingHttpd.isAlive()) {
                appContext.getLogger().info(TAG, (isCameraServer ? "cameraWebServer" : "webServer")
                        + " already running on port " + existingHttpd.getListeningPort()
                        + ", reusing existing instance");
                return false;
            }
            // A stop error on a dead server is logged and does not block the new start.
            try {
                existingHttpd.stop();
            } catch (Exception e) {
                appContext.getLogger().error(TAG, "Error stopping " + (isCameraServer ? "camera web server" : "web server"), e);
            }
            if (existingManager != null) {
                existingManager.resetCounter();
            }
            if (isCameraServer) {
                cameraHTTPD = null;
                cameraManager = null;
            } else {
                evbetiaHTTPD = null;
                manager = null;
            }
        }
        return true;
    }

    private void makeSecure(EvbetiaHTTPD httpd, String passwordStr) throws KeyStoreException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        // The same password unlocks both the keystore and the keys inside it.
        char[] password = (passwordStr != null) ? passwordStr.toCharArray() : "".toCharArray();

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        // Reads web_server_keystore.bks from the app's files directory; a missing or unreadable
        // file throws, which startWebServer reports as a start error.
        File keystoreLocation = new File(getFilesDir().getAbsolutePath() + "/web_server_keystore." + "bks");
        try (InputStream fis = new FileInputStream(keystoreLocation)) {
            ks.load(fis, password);
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(ks, password);

        // The socket factory is installed before start is called, so the server accepts TLS
        // connections from its first request.
        httpd.makeSecure(NanoHTTPD.makeSSLSocketFactory(ks, keyManagerFactory), null);
    }
}
