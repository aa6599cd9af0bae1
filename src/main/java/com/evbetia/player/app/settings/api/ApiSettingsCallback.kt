/*
 * Fragments call these to ask the host to switch between the list and the form.
 */
package com.evbetia.player.app.settings.api

/** Implemented by the activity that hosts the custom API settings fragments. */
interface ApiSettingsCallback {
    fun onAddClicked()
    fun onModifyClicked(position: Int)
    fun onSaveClicked()
    fun onCancelClicked()
}
