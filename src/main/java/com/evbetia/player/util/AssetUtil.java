/*
 * Reads a text file from the app's assets into one string that begins with the given prefix.
 */
package com.evbetia.player.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class AssetUtil {

    /**
     * Lines are decoded with the platform default charset, and each gets a newline appended, so
     * the result ends with one. The stream is closed in finally, and a failure to close is printed
     * rather than thrown.
     */
    public static String readTextAsset(Context context, String fileName, String prefix) throws IOException {
        InputStream input = context.getAssets().open(fileName);
        try {
            List<String> jsLines = IOUtils.readLines(input, Charset.defaultCharset());
            StringBuilder jsText = new StringBuilder(prefix);
            for (String line : jsLines) {
                jsText.append(line);
                jsText.append('\n');
            }
            return jsText.toString();
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
