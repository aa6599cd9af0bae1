/*
 * Receives taps on a screen item by position and on its more button.
 */
package com.evbetia.player.app.presentation.listener;

import android.view.View;

public interface IScreensElementClickListener {

    void onElementClick(int position);

    void onMoreClick(View view);

}
