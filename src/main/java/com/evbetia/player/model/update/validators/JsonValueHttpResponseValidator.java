/*
 * Extends the JSON check with a value test: besides an optional required top-level field, it can
 * demand that a top-level field, or a direct field inside a top-level object, has a given text
 * value. The first constructor sets the nested pair and the second sets the flat attribute name,
 * so exactly one of requiredAttribute and requiredAttributeChild is non-null. The temp file is
 * streamed once and only top-level entries are examined. Failures become InvalidResponseException,
 * except a non-object root, which raises a plain IOException.
 */
package com.evbetia.player.model.update.validators;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.evbetia.player.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class JsonValueHttpResponseValidator extends HttpResponseValidatorBase {

    static final JsonFactory JSON_FACTORY = new JsonFactory();
    final boolean retryOnAtrributeMismatch = true;
    final boolean allowEmptyValue = true;
    final String requiredElement;
    final String requiredAttribute;
    final String requiredAttributeValue;
    /**
     * first names the top-level object and second names the field inside it.
     */
    final Pair<String, String> requiredAttributeChild;

    public JsonValueHttpResponseValidator(String requiredElement, Pair<String, String> requiredAttributeChild, String requiredAttributeValue) {
        this.requiredElement = requiredElement;
        this.requiredAttribute = null;
        this.requiredAttributeValue = requiredAttributeValue;
        this.requiredAttributeChild = requiredAttributeChild;
    }

    public JsonValueHttpResponseValidator(String requiredElement, String requiredAttribute, String requiredAttributeValue) {
        this.requiredElement = requiredElement;
        this.requiredAttribute = requiredAttribute;
        this.requiredAttributeValue = requiredAttributeValue;
        this.requiredAttributeChild = null;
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
            if (requiredElement != null && current != JsonToken.START_OBJECT) {
                throw new IOException("JSON root element must be JSON object");
            }
            boolean elementFound = false;
            boolean attributeFound = false;
            String attributeValue = null;
            // each pass reads a field name and then moves onto its value
            while (parser.nextToken() != JsonToken.END_OBJECT && parser.nextToken() != JsonToken.END_ARRAY && parser.getCurrentToken() != null) {
                if (requiredElement != null && parser.getCurrentName().equals(requiredElement)) {
                    elementFound = true;
                }
                if (requiredAttribute != null && requiredAttribute.equals(parser.getCurrentName())) {
                    // attributeValue keeps the last value seen for the attribute, even one that
                    // does not match, so it can appear in the error message below.
                    attributeValue = parser.getText();
                    // ObjectUtils.equals handles null, so a null required value matches only a
                    // null text.
                    if (ObjectUtils.equals(requiredAttributeValue, attributeValue)) {
                        attributeFound = true;
                    }
                } else if (requiredAttributeChild != null && requiredAttributeChild.first.equals(parser.getCurrentName()) && parser.getCurrentToken() == JsonToken.START_OBJECT) {
                    // Only an object value is searched; its tokens are read until its own closing
                    // brace, and skipChildren stops deeper nesting from being scanned.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        if (parser.getCurrentName().equals(requiredAttributeChild.second)) {
                            attributeValue = parser.getText();
                            if (ObjectUtils.equals(requiredAttributeValue, attributeValue)) {
                                attributeFound = true;
                            }
                        }
                        parser.skipChildren();
                    }
                }
                // Skips the whole value of the top-level field, so the next pass starts at the
                // following name.
                parser.skipChildren();
            }
            // The element check comes first, so a missing element is reported even when the
            // attribute also failed.
            if (requiredElement != null && !elementFound) {
                throw new InvalidResponseException("JSON root element " + requiredElement + " not found in " + tmpFile);
            } else if ((requiredAttribute != null || requiredAttributeChild != null) && !attributeFound) {
                String attrName;
                if (requiredAttribute != null) {
                    attrName = requiredAttribute;
                } else {
                    attrName = requiredAttributeChild.first + "." + requiredAttributeChild.second;
                }
                // A mismatch fails only when a non-empty value was seen; for a required "ready",
                // "status":"pending" throws with the retry flag set, while a missing or empty
                // status passes.
                if (!StringUtils.isEmpty(attributeValue)) {
                    throw new InvalidResponseException("JSON attribute " + attrName + "=" + requiredAttributeValue + " does not match " + attributeValue + " in " + tmpFile, retryOnAtrributeMismatch );
                }
            }
        } catch (JsonParseException ex) {
            throw new InvalidResponseException("JSON validation failed", ex);
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }
}
