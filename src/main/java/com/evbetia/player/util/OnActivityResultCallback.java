/*
 * A single-method callback receiving the request id, the result code and the returned Intent.
 */
package com.evbetia.player.util;

import android.content.Intent;

/**
 * Result of an activity started through ActivityInvoker under the given request id.
 */
@FunctionalInterface
public interface OnActivityResultCallback {
    void onActivityResult(String requestId, int resultCode, Intent data);
}
