/*
 * Feeds a RecyclerView with ScreenEntity items, drawing an entry with neither key nor name as a
 * shimmer placeholder and any other as a screen card. setData replaces the internal list and
 * redraws everything; getItemViewType picks the kind per position, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder binds the item.
 */
package com.evbetia.player.app.presentation.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.android.player.R;
import com.evbetia.player.app.presentation.listener.IScreensElementClickListener;
import com.evbetia.player.app.presentation.viewholder.BaseScreensViewHolder;
import com.evbetia.player.app.presentation.viewholder.ScreensShimmerViewHolder;
import com.evbetia.player.app.presentation.viewholder.ScreensViewHolder;
import com.evbetia.player.app.service.content.ScreenEntity;

import java.util.ArrayList;
import java.util.List;

public class ScreensAdapter extends RecyclerView.Adapter<BaseScreensViewHolder> {

    private static final int FIRST_ELEMENT_INDEX = 0;
    private static final int SCREEN_ELEMENT_VIEW_TYPE = 0;
    private static final int SHIMMER_VIEW_TYPE = 1;
    private final IScreensElementClickListener clickListener;
    /**
     * Chooses the shelf layout for screen cards; shimmer placeholders use the same layout either
     * way.
     */
    private final boolean isShelfScreen;
    private final List<ScreenEntity> list;

    public ScreensAdapter(IScreensElementClickListener clickListener, boolean isShelfScreen) {
        this.clickListener = clickListener;
        this.isShelfScreen = isShelfScreen;
        this.list = new ArrayList<>();
    }

    @Override
    public BaseScreensViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SHIMMER_VIEW_TYPE) {
            return new ScreensShimmerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.screens_shimmer_element, parent, false));
        }
        int layout = isShelfScreen ? R.layout.screens_element_shelf : R.layout.screens_element;
        return new ScreensViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false), clickListener);
    }

    @Override
    public void onBindViewHolder(BaseScreensViewHolder holder, int position) {
        holder.bind(list.get(position));
        // Only position 0 shows its more button; every other position hides it, and setting it on
        // each bind keeps recycled holders correct.
        holder.setShowMoreButtonVisibility(position == FIRST_ELEMENT_INDEX);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        ScreenEntity screenEntity = list.get(position);
        // TextUtils.isEmpty treats null and empty strings alike, so key null with name "" still
        // counts as a placeholder.
        if (TextUtils.isEmpty(screenEntity.key) && TextUtils.isEmpty(screenEntity.name)) {
            return SHIMMER_VIEW_TYPE;
        }
        return SCREEN_ELEMENT_VIEW_TYPE;
    }

    /**
     * Copies the given items into the internal list, so later changes to the caller's list are not
     * seen; a null argument fails in addAll.
     */
    public void setData(List<ScreenEntity> data) {
        list.clear();
        list.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, so changes made through it skip the notification setData
     * sends.
     */
    public List<ScreenEntity> getData() {
        return list;
    }

}
