/*
 * Hands out the standard java.util.Base64 decoder; the class cannot be instantiated.
 */
package com.evbetia.player.util;

/**
 * Hands on to java.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    public static java.util.Base64.Decoder getDecoder() {
        return java.util.Base64.getDecoder();
    }
}
