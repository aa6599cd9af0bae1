/*
 * Describes a configuration by key, display name and modification stamp, and keeps a compact text
 * form of the three for storage. One constructor parses that text and the other builds it from the
 * parts, so a value built from parts and one parsed from its getInfoData output carry the same
 * key, name and stamp. Equality and hashing use only key and stamp, and isNewerThan and isSameId
 * compare versions and identities.
 */
package com.evbetia.player.model.conf;

import com.evbetia.player.util.Objects;
import com.evbetia.player.util.Strings;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlayerConfInfo {

    final String infoData;
    final String key;
    final String name;
    final Long modified;

    public PlayerConfInfo(String infoData) {
        String parsedKey;
        String parsedName;
        Long parsedModified;

        // Null or blank text gives an instance with every field null instead of failing.
        if (!StringUtils.isBlank(infoData)) {
            try {
                this.infoData = infoData;

                // The built form ends with a quote after the last value. Stripping it leaves pairs
                // ending in `",` with each key joined to its value by `:"`, as in
                // key:"a",name:"b",modified:"5.
                String confInfoStr = infoData;
                // remove trailing '"'
                if (confInfoStr.charAt(confInfoStr.length() - 1) == '"') {
                    confInfoStr = confInfoStr.substring(0, confInfoStr.length() - 1);
                }

                Map<String, String> info = Strings.splitWithKeyValue(confInfoStr, "\",", ":\"");
                parsedKey = info.get("key");
                parsedName = info.get("name");
                String modified = info.get("modified");

                if (!StringUtils.isBlank(modified)) {
                    parsedModified = Long.parseLong(modified);
                } else {
                    parsedModified = null;
                }

            } catch (Throwable ex) {
                // Any failure, including a non-numeric stamp, is rethrown unchecked with the raw
                // text attached, so bad input never yields a half-parsed object.
                throw new RuntimeException("bad configuration: " + infoData + ", error: " + ex, ex);
            }
        } else {
            parsedKey = null;
            parsedName = null;
            parsedModified = null;
            this.infoData = null;
        }

        this.key = parsedKey;
        this.modified = parsedModified;
        this.name = parsedName;
    }

    public PlayerConfInfo(String key, String name, Long modified) {
        this.name = name;
        this.modified = modified;

        // A blank key leaves infoData null even when name and modified are set.
        if (!StringUtils.isBlank(key)) {
            this.key = key;

            StringBuilder infoDataStr = new StringBuilder();
            infoDataStr.append("key:\"");
            infoDataStr.append(key);
            infoDataStr.append("\",name:\"");
            // Double quotes in the name become single quotes so they cannot be read as the `",`
            // separator when parsed back.
            infoDataStr.append(name != null ? name.replace("\"", "\'") : "");
            infoDataStr.append("\",modified:\"");
            infoDataStr.append(modified != null ? modified : "");
            infoDataStr.append("\"");
            infoData = infoDataStr.toString();

        } else {
            this.key = null;
            infoData = null;
        }
    }

    public String getInfoData() {
        return infoData;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back from name to key to an empty string, so it never returns null.
     */
    public String getLabel() {
        return name != null ? name : (key != null ? key : "");
    }

    public Long getModified() {
        return modified;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlayerConfInfo))
            return false;

        PlayerConfInfo oc = (PlayerConfInfo) o;

        // Name is left out, so two configurations with the same key and stamp but different names
        // are equal.
        return StringUtils.equals(key, oc.key) && Objects.equal(modified, oc.modified);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key, modified);
    }

    public boolean isNewerThan(PlayerConfInfo other) {
        // The other instance must not be null. A null stamp is never newer, and a set stamp beats
        // a null or smaller one: 5 vs null is true, null vs 5 false, 5 vs 5 false.
        if (modified != null) {
            return (other.modified == null || modified > other.modified);
        }
        return false;
    }

    public boolean isSameId(PlayerConfInfo other) {
        return StringUtils.equals(key, other.key);
    }
}
