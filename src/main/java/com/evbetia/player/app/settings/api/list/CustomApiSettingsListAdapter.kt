/*
 * Binds each CustomApiSettingModel to a row that shows its name, with edit and delete buttons.
 * Clicks pass the row position to the callbacks supplied by the owner, which decides what the
 * position refers to.
 */
package com.evbetia.player.app.settings.api.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.R
import com.evbetia.player.app.service.settings.api.models.CustomApiSettingModel

class CustomApiSettingsListAdapter(
    private val items: List<CustomApiSettingModel>,
    private val editClickListener: (index: Int) -> Unit,
    private val deleteClickListener: (index: Int) -> Unit,
) : RecyclerView.Adapter<CustomApiSettingsListAdapter.SettingsListViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsListViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.api_settings_list_item, parent, false)
        return SettingsListViewHolder(view)
    }

    override fun onBindViewHolder(holder: SettingsListViewHolder, position: Int) {
        holder.nameTextView.text = items[position].name
        // Listeners are set again on every bind because holders are recycled across rows.
        holder.editButton.setOnClickListener {
            editClickListener.invoke(position)
        }
        holder.deleteButton.setOnClickListener {
            deleteClickListener.invoke(position)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * Views are looked up once per holder, so binding does no view searches.
     */
    class SettingsListViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        val editButton: Button = view.findViewById(R.id.edit)
        val deleteButton: Button = view.findViewById(R.id.delete)
        val nameTextView: TextView = view.findViewById(R.id.name)
    }
}
