/*
 * Shows the settings in one container, switching between list and form fragments. The list is
 * placed without a back-stack entry, and each form is pushed on top of it, so both the back button
 * and cancel return to the list underneath.
 */
package com.evbetia.player.app.settings.api

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evbetia.player.R
import com.evbetia.player.app.settings.api.list.CustomApiSettingListFragment
import com.evbetia.player.app.settings.api.ui.CustomApiSettingsFragment

/**
 * Custom API settings: the list of configured APIs, and the form that adds or edits one.
 */
class CustomApiSettingsActivity : AppCompatActivity(), ApiSettingsCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_api_settings)
        // Only on first creation; after recreation the fragment manager restores the fragment that
        // was shown.
        if (savedInstanceState == null) {
            showList()
        }
    }

    override fun onAddClicked() {
        showForm(CustomApiSettingsFragment.newInstance())
    }

    override fun onModifyClicked(position: Int) {
        // position selects the stored entry that the form edits.
        showForm(CustomApiSettingsFragment.newInstance(position))
    }

    /** The form has stored the entry: the list is built again from the stored settings. */
    override fun onSaveClicked() {
        // Pops synchronously, so the form is gone before the new list transaction is committed.
        supportFragmentManager.popBackStackImmediate()
        showList()
    }

    override fun onCancelClicked() {
        // An asynchronous pop: the list underneath reappears as it was, without being rebuilt.
        supportFragmentManager.popBackStack()
    }

    private fun showList() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.api_settings_container, CustomApiSettingListFragment.newInstance())
            .commit()
    }

    private fun showForm(fragment: CustomApiSettingsFragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.api_settings_container, fragment)
            .addToBackStack(null)
            .commit()
    }
}
