/*
 * Loads a LocalConfig from a config.json file on external storage, taken either from a fixed
 * folder or from a folder path kept in the shared store. Each check-and-get entry first confirms
 * that storage is mounted, then that the file exists, and only then builds the same path again and
 * parses it through getLocalConfig. If any step fails, the entry returns null rather than
 * throwing. The folder string is appended straight to the storage root, so it has to carry its own
 * leading slash.
 */
package com.evbetia.player.app.widgets;

import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.data.models.LocalConfig;
import com.evbetia.player.util.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class LocalConfigurationManager {
    private final static String CONFIG_FILE_NAME = "config.json";
    private static final String CONFIG_PATH = "/evbetia/player/configuration/";
    private static final String TAG = "LocalConfigurationManager";

    /**
     * The custom folder is read from the shared store here and read again inside
     * getLocalConfigWithCustomPath, so both reads must agree for the checked file to be the parsed
     * one.
     */
    public static LocalConfig checkAndGetLocalConfigWithCustomPath() {
        if (checkExternalStorageState() && checkFileIsEnabledWithCustomPath()) {
            return getLocalConfigWithCustomPath();
        }

        return null;
    }

    public static LocalConfig checkAndGetLocalConfigWithDefaultPath() {
        if (checkExternalStorageState() && checkFileIsEnabled()) {
            return getLocalConfigWithDefaultPath();
        }

        return null;
    }

    public static boolean checkExternalStorageState() {
        String state = Environment.getExternalStorageState();
        // Read-only media is accepted as well as mounted media, since the config file is only
        // read; a null or empty state counts as unavailable.
        boolean enabled = !TextUtils.isEmpty(state) && (state.equals(Environment.MEDIA_MOUNTED) || state
                .equals(Environment.MEDIA_MOUNTED_READ_ONLY));
        if (!enabled) {
            AppContext.logger().warn(TAG, "storage is not enabled: " + state);
        }

        return enabled;
    }

    public static boolean checkFileIsEnabled() {
        // File(parent, child) joins the two parts, giving the storage root plus
        // "/evbetia/player/configuration/config.json".
        File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                CONFIG_PATH, CONFIG_FILE_NAME);
        boolean enabled = logFile.isFile();
        if (enabled) {
            AppContext.logger().info(TAG, "file enabled");
        }
        return enabled;
    }

    /**
     * Same existence check as checkFileIsEnabled, but the folder comes from the shared store
     * instead of CONFIG_PATH.
     */
    public static boolean checkFileIsEnabledWithCustomPath() {
        String localConfigPath = AppContext.getInstance().getSharedStore().getLocalConfigPath();
        File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                localConfigPath, CONFIG_FILE_NAME);
        boolean enabled = logFile.isFile();
        if (enabled) {
            AppContext.logger().info(TAG, "file enabled");
        }
        return enabled;
    }

    public static LocalConfig getLocalConfigWithCustomPath() {
        String localConfigPath = AppContext.getInstance().getSharedStore().getLocalConfigPath();
        AppContext.logger().debug(TAG, "localConfigPath: " + localConfigPath);
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                localConfigPath, CONFIG_FILE_NAME);
        return getLocalConfig(file);
    }

    public static LocalConfig getLocalConfigWithDefaultPath() {
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                CONFIG_PATH, CONFIG_FILE_NAME);
        return getLocalConfig(file);
    }


    /**
     * Checks again that the path is a regular file and returns null with a warning if it is not or
     * cannot be opened. Only FileNotFoundException is caught, so a JSON parse error from Gson
     * reaches the caller.
     */
    private static LocalConfig getLocalConfig(File file) {
        LocalConfig config = null;
        if (file.isFile()) {
            Gson gson = Strings.GSON;
            JsonReader jsonReader = null;
            try {
                jsonReader = new JsonReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                AppContext.logger().warn(TAG, "getLocalConfig: problem with file ", e);
            }
            if (jsonReader != null) {
                config = gson.fromJson(jsonReader, LocalConfig.class);
            } else {
                AppContext.logger().warn(TAG, "getLocalConfig: jsonReader is null");
            }
        } else {
            AppContext.logger().warn(TAG, "getLocalConfig: problem with file");
        }
        return config;
    }
}
