/*
 * Supplies no-op defaults for the three download validation hooks (before connect, after connect,
 * and before the temp file is committed) plus a shared content-type check, so subclasses override
 * only the stages they need.
 */
package com.evbetia.player.model.update.validators;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

public abstract class HttpResponseValidatorBase implements IHttpResponseValidator {

    @Override
    public void validateBeforeConnect(String cacheName, String sizeCacheName) throws IOException {

    }

    @Override
    public void validateAfterConnect(HttpURLConnection connection, String cacheName, String sizeCacheName) throws IOException {

    }

    @Override
    public void validateBeforeCommit(File tmpFile) throws IOException {

    }

    public void validateContentType(HttpURLConnection connection, String... allowedPrefixes) throws IOException {
        // A missing header fails outright. Otherwise the type passes when it starts with any
        // allowed prefix, ignoring case, so "Application/JSON; charset=utf-8" passes for
        // "application/json"; with no prefixes the check always fails.
        String contentType = connection.getContentType();
        if (contentType == null) {
            throw new IOException("'content-type' header is not found");
        }
        for (String prefix : allowedPrefixes) {
            if (contentType.toLowerCase().startsWith(prefix.toLowerCase())) {
                return;
            }
        }
        throw new IOException("'content-type' header is incorrect: " + contentType + " doesn't start with one of " + Arrays.toString(allowedPrefixes));
    }
}
