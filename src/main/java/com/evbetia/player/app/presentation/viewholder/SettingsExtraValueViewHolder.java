/*
 * Shows one key/value entry in a list row and passes taps on its delete button to the click
 * listener, along with the row's current adapter position, which the activity uses as an index
 * into its list.
 */
package com.evbetia.player.app.presentation.viewholder;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evbetia.player.R;
import com.evbetia.player.app.presentation.listener.ISettingsExtraClickListener;
import com.evbetia.player.app.report.data.ExtraValuePlayerInfoModel;

public class SettingsExtraValueViewHolder extends RecyclerView.ViewHolder {

    private TextView keyTextView;
    private TextView valueTextView;
    private Button deleteButton;
    private ISettingsExtraClickListener clickListener;

    public SettingsExtraValueViewHolder(@NonNull View itemView, ISettingsExtraClickListener clickListener) {
        super(itemView);
        initViews();
        this.clickListener = clickListener;
    }

    public void bind(ExtraValuePlayerInfoModel data) {
        // Rows are recycled, so the old texts are cleared before the new entry is written in.
        clearData();
        setData(data);
    }

    private void initViews() {
        keyTextView = itemView.findViewById(R.id.key_text_view);
        valueTextView = itemView.findViewById(R.id.value_text_view);
        deleteButton = itemView.findViewById(R.id.delete_button);
    }

    private void clearData() {
        keyTextView.setText(null);
        valueTextView.setText(null);
    }

    private void setData(ExtraValuePlayerInfoModel data) {
        keyTextView.setText(data.getKey());
        valueTextView.setText(data.getValue());

        // A new listener is set on every bind. It reads getAdapterPosition() when the button is
        // tapped, not when the row is bound, so a row that moved after earlier deletes reports its
        // current index.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onClick(getAdapterPosition());
            }
        });
    }
}
