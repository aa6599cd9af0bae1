/*
 * Holds one ad provider's configuration as filled in by Gson. It has a vendor, a fetch setting and
 * a prefetch setting, each made of a protocol plus a parameter map, and a free-form config map.
 * The static helpers decide whether a setting is present and whether two configurations share it.
 * The getters pull values out of configParams by key. Numbers may arrive as Double, Integer or
 * String and are turned into Integer, and some TAIV keys fall back to fixed defaults.
 */
package com.evbetia.player.model.widget.servead.data;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ServeAdProviderData {
	/**
	 * These three values are returned by the TAIV getters when the key is absent or does not parse
	 * as a number.
	 */
	private static final int DEFAULT_TAIV_DEVICE_TYPE_ID = 7;
	private static final int DEFAULT_TAIV_VENUE_TYPE_ID = 401;
	private static final int DEFAULT_TAIV_POD_LENGTH = 90;

	/**
	 * Gson can write final fields by reflection, and a key missing from the JSON leaves its field
	 * null.
	 */
	@com.google.gson.annotations.Expose public final ServeAdVendor vendor = null;
	@com.google.gson.annotations.Expose public final String fetchProtocol = null;
	@com.google.gson.annotations.Expose public final Map<String, Object> fetchParams = null;
	@com.google.gson.annotations.Expose public final String prefetchProtocol = null;
	@com.google.gson.annotations.Expose public final Map<String, Object> prefetchParams = null;
	@com.google.gson.annotations.Expose public final Map<String, Object> configParams = null;

	public ServeAdVendor getVendor() {
		return vendor;
	}

	public String getVendorLabel() {
		// Falls back to the fixed text missing-vendor when no vendor was read.
		return getVendor() != null ? getVendor().getLabel() : "missing-vendor";
	}

	public String getFetchProtocol() {
		return fetchProtocol;
	}

	public Map<String, Object> getFetchParams() {
		return fetchParams;
	}

	public String getPrefetchProtocol() {
		return prefetchProtocol;
	}

	public Map<String, Object> getPrefetchParams() {
		return prefetchParams;
	}

	public Map<String, Object> getConfigParams() {
		return configParams;
	}

	public boolean hasFetch() {
		return !paramsEmpty(fetchProtocol, fetchParams);
	}

	public boolean hasPrefetch() {
		// A prefetch setting only counts when a fetch setting is also present. Prefetch params on
		// their own give false.
		return hasFetch() && !paramsEmpty(prefetchProtocol, prefetchParams);
	}

	public static boolean fetchEquals(ServeAdProviderData pdata0, ServeAdProviderData pdata1) {
		if (pdata0 == null || pdata1 == null) {
			// Two nulls match and a single null does not. Otherwise only the fetch protocol and
			// params are compared, and the vendor and config map are ignored.
			return pdata0 == null && pdata1 == null;
		}
		return paramEquals(pdata0.fetchProtocol, pdata0.fetchParams, pdata1.fetchProtocol, pdata1.fetchParams);
	}

	public static boolean prefetchEquals(ServeAdProviderData pdata0, ServeAdProviderData pdata1) {
		if (pdata0 == null || pdata1 == null) {
			return pdata0 == null && pdata1 == null;
		}
		return paramEquals(pdata0.prefetchProtocol, pdata0.prefetchParams, pdata1.prefetchProtocol, pdata1.prefetchParams);
	}

	/**
	 * Any two empty settings are equal whatever they hold. For example, protocol "" with params
	 * {url=x} equals a null protocol with null params. A non-empty setting matches only the same
	 * protocol string together with an equal map.
	 */
	public static boolean paramEquals(final String prot0, final Map<String, Object> params0, final String prot1, final Map<String, Object> params1) {
		if (! paramsEmpty(prot0, params0)) {
			return prot0.equals(prot1) && params0.equals(params1);
		} else {
			return paramsEmpty(prot1, params1);
		}
	}

	public static boolean paramsEmpty(final String protocol, final Map<String, Object> params) {
		// Either half missing makes the setting empty: a null or "" protocol, or a null map or one
		// with no entries.
		return StringUtils.isEmpty(protocol) || params == null || params.isEmpty();
	}

	public String getFetchParamsUrl() {
		// fetchParams must be non-null here. String.valueOf turns a missing url key into the text
		// "null", not a null reference.
		return String.valueOf(fetchParams.get("url"));
	}

	public String getPrefetchParamsUrl() {
		return String.valueOf(prefetchParams.get("url"));
	}

	public String getConfigParamsNetworkId() {
		return String.valueOf(configParams.get("networkId"));
	}

	public String getConfigParamsApiKey() {
		return String.valueOf(configParams.get("apiKey"));
	}

	public String getConfigParamsDeviceId() {
		return String.valueOf(configParams.get("deviceId"));
	}

	public String getConfigParamsVenueId() {
		return String.valueOf(configParams.get("venueId"));
	}

	public Integer getConfigParamsMinDuration() {
		return getConfigParamsDuration("minDuration");
	}

	public Integer getConfigParamsMaxDuration() {
		return getConfigParamsDuration("maxDuration");
	}

	// Hivestack
	public String getConfigParamsHivestackApiKey() {
		// Reads the same apiKey key as getConfigParamsApiKey.
		Object object = configParams.get("apiKey");
		return String.valueOf(object);
	}

	public String getConfigParamsHivestackScreenId() {
		Object object = configParams.get("screenId");
		return String.valueOf(object);
	}

	public String getConfigParamsPlaceExchangeOrgId() {
		return String.valueOf(configParams.get("orgId"));
	}

	public String getConfigParamsPlaceExchangeUnitName() {
		return String.valueOf(configParams.get("unitName"));
	}

	public String getConfigParamsDealId() {
		return String.valueOf(configParams.get("dealId"));
	}

	public String getConfigParamsOrganizationId() {
		// Tries the camelCase key first and the snake_case key second. It returns a real null when
		// neither is set, unlike the single-key getters, which return the text "null".
		return getConfigParamValue("organizationId", "organization_id");
	}

	public String getConfigParamsAdUnitId() {
		return getConfigParamValue("adUnitId", "ad_unit_id");
	}

	public Integer getConfigParamsMaxAdDurationMs() {
		// Example: {max_ad_duration=15000.0} with no maxAdDuration key gives the Double 15000.0,
		// which truncates to 15000. A String such as "15000" goes through parseConfigInt.
		Object value = getConfigParamObject("maxAdDuration", "max_ad_duration");

		if (value instanceof Double) {
			return ((Double) value).intValue();
		} else if (value instanceof Integer) {
			return (Integer) value;
		} else if (value != null) {
			return parseConfigInt(value);
		}

		return null;
	}

	// TAIV
	public String getConfigParamsTaivPublisherId() {
		return String.valueOf(configParams.get("publisherId"));
	}

	public String getConfigParamsTaivDeviceId() {
		// Reads the same deviceId key as getConfigParamsDeviceId.
		return String.valueOf(configParams.get("deviceId"));
	}

	public String getConfigParamsTaivIpAddress() {
		return String.valueOf(configParams.get("ip"));
	}

	public String getConfigParamsTaivLatitude() {
		return String.valueOf(configParams.get("lat"));
	}

	public String getConfigParamsTaivLongitude() {
		return String.valueOf(configParams.get("lon"));
	}

	public Integer getConfigParamsTaivDeviceTypeId() {
		// The value goes through String and Double, so 7, 7.0 and "7" all give 7. Text such as
		// "abc" throws NumberFormatException, and the default is returned. The venue type and pod
		// length getters below work the same way.
		final Object value = configParams.get("deviceTypeId");
		if (value != null) {
			try {
				return Double.valueOf(String.valueOf(value)).intValue();
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		return DEFAULT_TAIV_DEVICE_TYPE_ID;
	}

	public Integer getConfigParamsTaivVenueTypeId() {
		final Object value = configParams.get("venueTypeId");
		if (value != null) {
			try {
				return Double.valueOf(String.valueOf(value)).intValue();
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		return DEFAULT_TAIV_VENUE_TYPE_ID;
	}

	public Boolean getConfigParamsTaivAudioEnabled() {
		final Object value = configParams.get("audioEnabled");
		// An absent key gives false. Otherwise only text equal to true, ignoring case, gives true.
		return value != null && Boolean.parseBoolean(String.valueOf(value));
	}

	public Integer getConfigParamsTaivPodLength() {
		final Object value = configParams.get("podLength");
		if (value != null) {
			try {
				// Parsing through Double accepts both 90 and 90.0, so a Double value is kept.
				return Double.valueOf(String.valueOf(value)).intValue();
			} catch (NumberFormatException e) {
				// Ignore
			}
		}
		return DEFAULT_TAIV_POD_LENGTH;
	}

	public Boolean getConfigParamsTaivTest() {
		final Object value = configParams.get("test");
		// Unlike audioEnabled, an absent key gives true. Once the key is set, any value other than
		// true, ignoring case, gives false.
		return value == null || Boolean.parseBoolean(String.valueOf(value));
	}

	public Integer getConfigParamsWidth() {
		// Value by default is coming as Double.
		Object widthObject = configParams.get("width");
		if (widthObject instanceof Double) {
			return ((Double) widthObject).intValue();
		} else if (widthObject instanceof Integer) {
			return (Integer) widthObject;
		} else if (widthObject != null) {
			// This branch handles Strings and other types. For example, "1920" gives 1920 and
			// "abc" gives null.
			return parseConfigInt(widthObject);
		}
		return null;
	}

	public Integer getConfigParamsHeight() {
		// Value by default is coming as Double.
		Object heightObject = configParams.get("height");
		if (heightObject instanceof Double) {
			return ((Double) heightObject).intValue();
		} else if (heightObject instanceof Integer) {
			return (Integer) heightObject;
		} else if (heightObject != null) {
			return parseConfigInt(heightObject);
		}
		return null;
	}

	public String getTimeStampString() {
		// Whole seconds since the epoch, truncated by integer division. For example, 5999 ms gives
		// "5".
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}

	/**
	 * Shared by the min and max duration getters. It checks for Double, then Integer, then
	 * anything else, like the width and height getters. An absent key returns null.
	 */
	private Integer getConfigParamsDuration(final String paramName) {
		Object duration = configParams.get(paramName);
		if (duration instanceof Double) {
			return ((Double) duration).intValue();
		} else if (duration instanceof Integer) {
			return (Integer) duration;
		} else if (duration != null) {
			return parseConfigInt(duration);
		}
		return null;
	}

	private Integer parseConfigInt(final Object value) {
		try {
			// Catches Number types other than Double and Integer, such as Long, which the callers
			// do not handle themselves.
			if (value instanceof Number) {
				return ((Number) value).intValue();
			}
			final String stringValue = String.valueOf(value).trim();
			if (stringValue.isEmpty()) {
				return null;
			}
			// Text containing a dot is parsed as a double and cast, so " 12.7 " trims to "12.7"
			// and gives 12. Otherwise Integer.parseInt is used, so "30" gives 30.
			return stringValue.contains(".") ? (int) Double.parseDouble(stringValue) : Integer.parseInt(stringValue);
		} catch (NumberFormatException e) {
			// Unparsable text returns null instead of throwing to the caller.
			return null;
		}
	}

	private Object getConfigParamObject(final String primaryKey, final String fallbackKey) {
		// When configParams is null, the two-key getters return null instead of dereferencing it.
		if (configParams == null) {
			return null;
		}
		final Object value = configParams.get(primaryKey);
		// The fallback key is read only when the primary value is null, whether absent or
		// explicitly null. A primary value of 0 or "" wins.
		if (value != null) {
			return value;
		}
		return configParams.get(fallbackKey);
	}

	private String getConfigParamValue(final String primaryKey, final String fallbackKey) {
		final Object value = getConfigParamObject(primaryKey, fallbackKey);
		return value == null ? null : String.valueOf(value);
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ServeAdProviderData that = (ServeAdProviderData) o;

		// Compares all six fields. In contrast, fetchEquals and prefetchEquals look at a single
		// setting and treat any two empty settings as equal.
		if (!com.evbetia.player.util.Objects.equal(vendor, that.vendor)) return false;
		if (!com.evbetia.player.util.Objects.equal(fetchProtocol, that.fetchProtocol))
			return false;
		if (!com.evbetia.player.util.Objects.equal(fetchParams, that.fetchParams)) return false;
		if (!com.evbetia.player.util.Objects.equal(prefetchProtocol, that.prefetchProtocol))
			return false;
		if (!com.evbetia.player.util.Objects.equal(prefetchParams, that.prefetchParams))
			return false;
		return com.evbetia.player.util.Objects.equal(configParams, that.configParams);
	}

	@Override
	public int hashCode() {
		return com.evbetia.player.util.Objects.hashCode(vendor, fetchProtocol, fetchParams, prefetchProtocol, prefetchParams, configParams);
	}

	@Override
	public String toString() {
		return com.evbetia.player.util.Objects.toStringHelper(this)
				.add("vendor", vendor)
				.add("fetchProtocol", fetchProtocol)
				.add("fetchParams", fetchParams)
				.add("prefetchProtocol", prefetchProtocol)
				.add("prefetchParams", prefetchParams)
				.add("configParams", configParams)
				.toString();
	}
}
