/*
 * Builds the Android player's environment configuration from two optional resources read through
 * the app context, configuration first and defaults second, over the stored preferences passed to
 * the base class. The debug and brandless flags are then looked up in that combined configuration.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.BuildConfig;
import com.evbetia.player.app.store.IPropertyStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * The env conf of the Android player: the configuration and defaults files that the build packs
 * as assets (each optional), over the settings screen's preferences.
 */
public class AndroidEnvConf extends AppEnvConf {

    /** Configuration that wins over the stored preferences. */
    public static final String CONFIGURATION_RESOURCE = "conf/env.properties";
    /** Defaults used when neither the configuration nor the preferences hold a value. */
    public static final String DEFAULTS_RESOURCE = "conf/defaults.properties";

    public AndroidEnvConf(IAppContext appContext, IPropertyStore appProperties) {
        super(appContext, appProperties);
    }

    /**
     * Loads the configuration and defaults resources that exist.
     */
    public void load() {
        // Try-with-resources closes the stream. A null stream means the resource is absent and is
        // skipped. A read failure is only logged, so the defaults below are still attempted.
        try (InputStream in = appContext.getResource(CONFIGURATION_RESOURCE)) {
            if (in != null) {
                loadConfiguration(in);
            }
        } catch (IOException ex) {
            AppContext.logger().error(this, "cannot load " + CONFIGURATION_RESOURCE, ex);
        }
        try (InputStream in = appContext.getResource(DEFAULTS_RESOURCE)) {
            if (in != null) {
                loadDefaults(in);
            }
        } catch (IOException ex) {
            AppContext.logger().error(this, "cannot load " + DEFAULTS_RESOURCE, ex);
        }
    }

    @Override
    public boolean isDebug() {
        // The build's DEBUG flag is the fallback when no "debug" value is found.
        return getConfBool("debug", BuildConfig.DEBUG);
    }

    @Override
    public boolean isBrandless() {
        return getConfBool("brandless", false);
    }
}
