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
		for (Map.Entry<?,?> entry: props.entrySet()) {
			Object value = entry.getValue();
			if (value != null) {
				String key = ((String) entry.getKey());
				writer.write(key);
				writer.write('=');
				writer.write(value.toString());
				writer.write('\n');
			}
		}
		writer.flush();
	}
	/**
	 * On failure the error is logged and whatever was written so far is returned, possibly an
	 * empty string.
	 */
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
