/*
 * Keeps the base's no-op bind, so its view shows unchanged.
 */
package com.evbetia.player.app.presentation.viewholder;

import android.view.View;

public class ScreensShimmerViewHolder extends BaseScreensViewHolder {

    public ScreensShimmerViewHolder(View view) {
        super(view);
    }
}
