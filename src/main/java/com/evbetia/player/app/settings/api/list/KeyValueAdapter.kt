/*
 * Shows key-value pairs as rows, each with its key, its value and a remove button. Removal is left
 * to the callback, which gets the row position; the adapter never changes items itself.
 */
package com.evbetia.player.app.settings.api.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evbetia.player.R

class KeyValueAdapter(
    private val items: List<Pair<String, String>>,
    private val deleteClickListener: (index: Int) -> Unit
) : RecyclerView.Adapter<KeyValueAdapter.KeyValueViewHolder>() {


    class KeyValueViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val valueTextView: TextView = view.findViewById(R.id.valueTextView)
        val keyTextView: TextView = view.findViewById(R.id.keyTextView)
        val deleteButton: Button = view.findViewById(R.id.removeButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyValueAdapter.KeyValueViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.api_settings_key_value_item, parent, false)
        return KeyValueViewHolder(view)
    }

    override fun onBindViewHolder(holder: KeyValueAdapter.KeyValueViewHolder, position: Int) {
        holder.keyTextView.text = items[position].first
        holder.valueTextView.text = items[position].second
        holder.deleteButton.setOnClickListener {
            deleteClickListener.invoke(position)
        }
    }

    /**
     * The count is read from the list on each call, so changes the owner makes show up after a
     * notify.
     */
    override fun getItemCount(): Int = items.size
}
