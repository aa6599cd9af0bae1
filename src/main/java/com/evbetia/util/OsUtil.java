/*
 * Classifies the host OS once, in the static initializer, from the os.name and java.vendor system
 * properties, and caches the result in static fields that the getters read. Android is detected
 * either from the vendor or, for Linux-like names, from the presence of android.os.Build. Only on
 * Android are the SDK level and the ChromeOS flag read by reflection; elsewhere they stay 0 and
 * false.
 */
package com.evbetia.util;

import com.evbetia.player.app.conf.AppContext;

import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility that detects various properties specific to host OS and JVM environment
 **/
public class OsUtil {
    public static final String OS_NAME;
    public static OsFamily OS_FAMILY;
    public static int androidSdkInt;
    public static boolean isChromeOS;
    
    static {
    	String osName = System.getProperty("os.name");
        // Missing or empty properties fall back to "unknown", so the contains checks below never
        // see null.
        if (StringUtils.isEmpty(osName)) osName = "unknown";
        OS_NAME = osName;
        
    	String vendor = System.getProperty("java.vendor");
        if (StringUtils.isEmpty(vendor)) vendor = "unknown";
    	
    	// Only the matching uses lower case; OS_NAME keeps the original text.
    	osName = OS_NAME.toLowerCase();
        // The first match wins. An Android vendor counts only when the name matched neither win
        // nor mac, and it is tested before "nux".
        if (osName.contains("win")) {
            OS_FAMILY = OsFamily.Win;
        } else if (osName.contains("mac")) {
            OS_FAMILY = OsFamily.Mac;
        } else if (vendor.contains("Android")) {
            OS_FAMILY = OsFamily.Android;
        } else if (osName.contains("nux")) {
        	if (checkAndroid(vendor)) {
        		OS_FAMILY = OsFamily.Android;
        	} else {
        		OS_FAMILY = OsFamily.Linux;
        	}
        } else if (osName.contains("nix") || osName.contains("aix")) {
            OS_FAMILY = OsFamily.Unix;
        } else if (osName.contains("sunos")) {
            OS_FAMILY = OsFamily.Solaris;
        } else {
            OS_FAMILY = OsFamily.Unknown;
        }

        // Must stay after the family checks, since isAndroid reads OS_FAMILY.
        if (isAndroid()) {
        	isChromeOS = checkChromeOS();
        	androidSdkInt = checkAndroidSdkInt();
        } else {
        	androidSdkInt = 0;
        	isChromeOS = false;
        }
    }
    
    /**
     * vendor must be non-null; the fallback succeeds only where android.os.Build can be loaded.
     */
    public static boolean checkAndroid(String vendor) {
        if (vendor.contains("Android")) return true;

		try {
			Class.forName("android.os.Build");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
    }

    /**
     * Any failure, including a missing class, is logged as a warning and yields 0.
     */
    public static int checkAndroidSdkInt() {
		try {
			Class<?> buildClass = Class.forName("android.os.Build$VERSION");
			Integer number = (Integer) buildClass.getField("SDK_INT").get(null);
			return number.intValue();
		} catch (Throwable e) {
			AppContext.logger().warn(OsUtil.class, "can't reflect android version", e);
			return 0;
		}
    }
    
    /**
     * Returns android API version number from Build class
     * e.g. 24 for Android 7.0
     */
    public static int getAndroidSdkInt() {
    	return androidSdkInt;
    }
    
    /**
     * Strict comparison: with SDK 24, isAndroidAndBelow(24) is false and isAndroidAndBelow(25) is
     * true; always false off Android.
     */
    public static boolean isAndroidAndBelow(int sdkVersion) {
    	return isAndroid() && getAndroidSdkInt() < sdkVersion;
    }
    
    /**
     * Matches "chromium" case-sensitively in either field; a reflection failure or a null field
     * value ends in false.
     */
    public static boolean checkChromeOS() {
		try {
			Class<?> buildClass = Class.forName("android.os.Build");
			String manufacture = (String) buildClass.getField("MANUFACTURER").get(null);
			Field brandField = buildClass.getField("BRAND");
			String brand = (String) brandField.get(null);
			return manufacture.contains("chromium") || brand.contains("chromium");
		} catch (Exception e) {
            // ignore errors
			return false;
		}
	}

	public static String getOsName() {
    	return OS_NAME;
    }
    
    public static OsFamily getOsFamily() {
    	return OS_FAMILY;
    }

    public static boolean isWindows() {
        return OS_FAMILY == OsFamily.Win;
    }

    public static boolean isAndroid() {
    	return OS_FAMILY == OsFamily.Android;
    }
    
    public static boolean isChromeOS() {
    	return isChromeOS;
    }

    public enum OsFamily { Win, Mac, Linux, Android, Unix, Solaris, Unknown }
}
