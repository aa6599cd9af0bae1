/*
 * Shows ExtraValuePlayerInfoModel items in a RecyclerView, one settings_extra_element row each.
 * The adapter owns a private list that setData replaces wholesale. onBindViewHolder reads that
 * list by position and getItemCount reports its size, so both reflect the latest setData call.
 * Every view holder is given the same click listener when it is created, and the listener handles
 * taps for all rows.
 */
package com.evbetia.player.app.presentation.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.R;
import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.presentation.viewholder.SettingsExtraValueViewHolder;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;

import java.util.ArrayList;
import java.util.List;

public class SettingsExtraValueAdapter extends RecyclerView.Adapter<SettingsExtraValueViewHolder> {

    /**
     * The adapter's own copy of the displayed items. Later changes to a list passed into setData
     * do not appear until setData is called again.
     */
    private final List<ExtraValuePlayerInfoModel> list;
    private final ISettingsExtraClickListener clickListener;

    public SettingsExtraValueAdapter(ISettingsExtraClickListener clickListener) {
        this.clickListener = clickListener;
        list = new ArrayList<>();
    }

    @NonNull
    @Override
    public SettingsExtraValueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; attaching
        // it here would give the view a parent twice and throw.
        return new SettingsExtraValueViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.settings_extra_element, parent, false), clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingsExtraValueViewHolder holder, int position) {
        holder.bind(list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Clears, copies, then calls notifyDataSetChanged so every visible row rebinds. An empty list
     * leaves the view empty. A null list throws from addAll after the old items are already
     * cleared.
     */
    public void setData(List<ExtraValuePlayerInfoModel> list){
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

}
