/*
 * Writes a map as key=value lines, one per entry, using properties-style escaping, and offers
 * string forms for any map or for this instance.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.log.ObjectLogger;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

public class SimpleProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * convert object to simple key-value properties
     * @param props the properties to store
     * @param writer writer
     * @throws IOException IO error
     */
	public static void store(Writer writer, Map<?,?> props) throws IOException {
		// Entries with null values are skipped, and keys are cast to String, so a non-string key
		// throws ClassCastException.
		for (Map.Entry<?,?> entry: props.entrySet()) {
			Object value = entry.getValue();
			if (value != null) {
				String key = ((String) entry.getKey());
				writer.write(escape(key, true));
				writer.write('=');
				writer.write(escape(value.toString(), false));
				writer.write('\n');
			}
		}
		writer.flush();
	}
	/**
	 * Keys escape every space and the characters =, :, # and !, while values escape only a leading
	 * space; key "a b=c" becomes a\ b\=c, and value " x=y" becomes \ x=y.
	 */
	private static String escape(String s, boolean isKey) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\f': sb.append("\\f"); break;
				case ' ':
					if (isKey || i == 0) sb.append('\\');
					sb.append(c);
					break;
				case '=': case ':': case '#': case '!':
					if (isKey) sb.append('\\');
					sb.append(c);
					break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	public static String storeToString(Map<?,?> props, ObjectLogger logger) {
        Writer propWriter = new StringWriter();
        try {
			store(propWriter,  props);
		} catch (Exception ex) {
			logger.error("unexpected error while storing properties", ex);
		}
        return propWriter.toString();
	}
	public String storeToString(ObjectLogger logger) {
		return storeToString(this, logger);
	}

}
