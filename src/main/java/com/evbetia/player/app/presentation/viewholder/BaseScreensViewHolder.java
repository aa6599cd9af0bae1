/*
 * Base holder for screen cards in a RecyclerView. bind and setShowMoreButtonVisibility do nothing
 * here, so subclasses override only what their layout needs.
 */
package com.evbetia.player.app.presentation.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.app.service.content.ScreenEntity;

/**
 * Screen Card viewHolder
 *
 */
public abstract class BaseScreensViewHolder extends RecyclerView.ViewHolder {

    public BaseScreensViewHolder(View view) {
        super(view);

    }

    public void bind(ScreenEntity screenEntity) {

    }

    public void setShowMoreButtonVisibility(boolean isVisible) {

    }
}
