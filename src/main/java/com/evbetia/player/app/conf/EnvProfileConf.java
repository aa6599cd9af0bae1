/*
 * Turns an environment preference string into a profile, optional custom content and reports URLs,
 * and a key prefix taken from the profile. A preference that matches a known profile id selects
 * that profile. Any other value is treated as custom and must hold two URLs joined by ";"; if it
 * does not, it falls back to prod with a warning. Every factory method builds a preference string
 * and passes it to the one private constructor, which sets all fields once.
 */
package com.evbetia.player.app.conf;

import org.apache.commons.lang3.StringUtils;

public class EnvProfileConf {
    private static final String CUSTOM_DELIMITER = ";";
    /**
     * CUSTOM shares the id "dev" with DEV, and DEV comes first in values(), so matching "dev"
     * always yields DEV, never CUSTOM.
     */
    public enum EnvProfile {
        PROD("prod"),
        PROD_EU("eu"),
        PROD_JP("jp"),
        TEST("test"),
        DEV("dev"),
        DEV_JP("dev.jp"),
        CUSTOM("dev");

        public final String profileId;

        EnvProfile(String profile) {
            this.profileId = profile;
        }

        public static EnvProfile fromId(String profileId) {
            for (EnvProfile t : values()) {
                if (t.profileId.equals(profileId)) {
                    return t;
                }
            }
            return CUSTOM;
        }
    }

    public final EnvProfile envProfile;
    public final String envKeyPrefix;
    public final boolean hasEnvKeyPrefix;
    public final String customContentUrl;
    public final String customReportsUrl;
    public final String preferenceValue;

    public EnvProfileConf(EnvProfile envType) {
        // A null profile means prod. Passing CUSTOM resolves its id "dev" again and so produces a
        // DEV configuration.
        this(envType != null ? envType.profileId : EnvProfile.PROD.profileId);
    }

    private EnvProfileConf(String preference) {
        // A null or blank preference means prod.
        if (StringUtils.isBlank(preference)) {
            preference = EnvProfile.PROD.profileId;
        }
        EnvProfile profile = EnvProfile.fromId(preference);
        String contentUrl = null;
        String reportsUrl = null;
        if (profile == EnvProfile.CUSTOM) {
            String[] apiUrls = preference.split(CUSTOM_DELIMITER);
            if (apiUrls.length > 1) {
                contentUrl = apiUrls[0];
                reportsUrl = apiUrls[1];
            }else {
                AppContext.logger().warn(this, "unrecognized env preference " + preference + ", using prod");
                // The unrecognized value is replaced, so preferenceValue then holds the prod id.
                preference = EnvProfile.PROD.profileId;
                profile = EnvProfile.PROD;
            }
        }
        preferenceValue = preference;
        // Both URLs stay null for every non-custom profile.
        customContentUrl = contentUrl;
        customReportsUrl = reportsUrl;
        envProfile = profile;
        envKeyPrefix = getEnvKeyPrefix(envProfile);
        hasEnvKeyPrefix = !envKeyPrefix.isEmpty();
    }


    /**
     * Prod gets an empty prefix and every other profile gets its id plus a dot, e.g. DEV_JP gives
     * "dev.jp." and CUSTOM gives "dev.".
     */
    private static String getEnvKeyPrefix(EnvProfile envType) {
        if (envType == EnvProfile.PROD || StringUtils.isBlank(envType.profileId)) {
            return "";
        }
        return envType.profileId + ".";
    }

    public static EnvProfileConf createFromPreference(String preferenceValue) {
        return new EnvProfileConf(preferenceValue);
    }

    public static EnvProfileConf createProd() {
        return createFromPreference(EnvProfile.PROD.profileId);
    }

    public static EnvProfileConf createProdEu() {
        return createFromPreference(EnvProfile.PROD_EU.profileId);
    }

    public static EnvProfileConf createProdJp() {
        return createFromPreference(EnvProfile.PROD_JP.profileId);
    }

    public static EnvProfileConf createDevJp() {
        return createFromPreference(EnvProfile.DEV_JP.profileId);
    }

    public static EnvProfileConf createTest() {
        return createFromPreference(EnvProfile.TEST.profileId);
    }

    public static EnvProfileConf createDev() {
        return createFromPreference(EnvProfile.DEV.profileId);
    }

    /**
     * If either URL contains ";", the constructor splits on the first delimiter, so the two parts
     * no longer match the arguments.
     */
    public static EnvProfileConf createCustomDev(String apiUrl, String reportUrl) {
        return createFromPreference(apiUrl + CUSTOM_DELIMITER + reportUrl);
    }

    @Override
    public boolean equals(Object obj) {
        // preferenceValue and hasEnvKeyPrefix are not compared; hasEnvKeyPrefix follows from
        // envKeyPrefix anyway.
        if (obj == null || !(obj instanceof  EnvProfileConf)) {
            return false;
        }
        EnvProfileConf other = (EnvProfileConf) obj;
        return (
            other.envProfile == this.envProfile &&
            StringUtils.equals(other.customContentUrl, this.customContentUrl) &&
            StringUtils.equals(other.customReportsUrl, this.customReportsUrl) &&
            StringUtils.equals(other.envKeyPrefix, this.envKeyPrefix)
        );
    }
}
