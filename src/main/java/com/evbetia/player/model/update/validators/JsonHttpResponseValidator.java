/*
 * Checks a JSON download in two stages. After connecting, the content type must start with a JSON
 * or text prefix. Before commit, the temp file is streamed with Jackson to confirm that it parses
 * and, when requiredElement is set, that its root is an object with a top-level field of that
 * name. Parse errors and a missing field become InvalidResponseException.
 */
package com.evbetia.player.model.update.validators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public class JsonHttpResponseValidator extends HttpResponseValidatorBase {

    JsonFactory JSON_FACTORY = new JsonFactory();
    final String requiredElement;

    public JsonHttpResponseValidator(String requiredElement) {
        this.requiredElement = requiredElement;
    }

    @Override
    public void validateAfterConnect(HttpURLConnection connection, String cacheName, String sizeCacheName) throws IOException {
        validateContentType(connection, "application/json", "application/text");
    }

    @Override
    public void validateBeforeCommit(File tmpFile) throws IOException {
        JsonParser parser = null;
        try {
            parser = JSON_FACTORY.createParser(tmpFile);
            JsonToken current = parser.nextToken();
            // With no required element, any root shape is accepted and only whether the file
            // parses is checked.
            if (requiredElement != null && current != JsonToken.START_OBJECT) {
                throw new InvalidResponseException("JSON root element must be JSON object");
            }
            boolean found = false;
            // each pass reads a field name and then moves onto its value
            while ((current = parser.nextToken()) != JsonToken.END_OBJECT && current != null
                    && (current = parser.nextToken()) != JsonToken.END_ARRAY && current != null) {
                // Calling skipChildren after each value jumps over nested objects and arrays, so
                // only top-level names are seen; for {"a":1,"items":[2]} with requiredElement
                // "items", the second pass matches and the next token is END_OBJECT, which ends
                // the loop.
                if (requiredElement != null && parser.getCurrentName().equals(requiredElement)) {
                    found = true;
                }
                parser.skipChildren();
            }
            if (requiredElement != null && !found) {
                throw new InvalidResponseException("JSON root element " + requiredElement + " not found in " + tmpFile);
            }
        } catch (JsonParseException ex) {
            throw new InvalidResponseException("JSON validation failed", ex);
        } finally {
            if (parser != null) {
                // Closing in finally releases the file even when validation throws.
                parser.close();
            }
        }
    }
}
