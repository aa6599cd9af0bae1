/*
 * Turns views in an existing layout into an editable list of key-value pairs. It finds the views
 * by the given ids and attaches a KeyValueAdapter to the recycler; the add button appends a pair
 * when both fields are non-empty. values is shared with the adapter, so adds and removes change
 * the caller's list directly and then refresh the whole list.
 */
package com.evbetia.player.app.settings.api.list

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.apache.commons.lang3.StringUtils

class KeyValueView(
    private val parentView: View,
    private val recyclerViewId: Int,
    private val keyEditTextId: Int,
    private val valueEditTextId: Int,
    private val addButtonId: Int,
    val values: MutableList<Pair<String, String>>
) {

    init {
        val headersView: RecyclerView = parentView.findViewById(recyclerViewId)
        val headersAdapter = KeyValueAdapter(values) { position ->
            values.removeAt(position)
            headersView.adapter?.notifyDataSetChanged()
        }
        headersView.adapter = headersAdapter

        headersView.layoutManager = LinearLayoutManager(parentView.context, RecyclerView.VERTICAL, false)

        val headerKeyEditText = parentView.findViewById<EditText>(keyEditTextId)

        val headerValueEditText = parentView.findViewById<EditText>(valueEditTextId)
        parentView.findViewById<Button>(addButtonId).setOnClickListener {
            val key = headerKeyEditText.text.toString()
            val value = headerValueEditText.text.toString()
            // StringUtils.isEmpty rejects only null and "", so a whitespace-only key such as " "
            // is accepted.
            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                values.add(Pair(key, value))
                headersAdapter.notifyDataSetChanged()
            } else {
                Toast.makeText(parentView.context, "Key or value is empty", Toast.LENGTH_SHORT).show()
            }
        }

    }
}
