/*
 * Shows the logged-in user's login name and a log-out button. Confirming the dialog logs out
 * through the user service and then asks the hosting activity to refresh both tab labels and open
 * the login screen at once. The user service comes from the AppContext singleton fetched in
 * onViewCreated.
 */
package com.evbetia.player.app.presentation.ui

import android.app.AlertDialog
import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.evbetia.android.player.R
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.conf.IAppContext
import com.evbetia.player.app.presentation.utils.ShelfScreenUtils

class LoggedInFragment : Fragment() {

    private lateinit var appContext: IAppContext

    private lateinit var logOutButton: Button

    companion object {

        @JvmStatic
        fun newInstance(): Fragment {
            return LoggedInFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val isShelfScreen = ShelfScreenUtils.isShelfScreen(activity)
        val layout = when (isShelfScreen) {
            true -> R.layout.fragment_logged_in
            false-> R.layout.fragment_logged_in
        }
        return inflater.inflate(layout, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Dependencies must be set before initViews, because initViews reads
        // appContext.userService and the lateinit property would otherwise throw.
        initDependencies()
        initViews(view)
    }

    private fun initViews(view: View) {
        val userTextView = view.findViewById<TextView>(R.id.user_name)
        val user = appContext.userService.user
        // With no current user the text is set to null, so the field shows nothing.
        userTextView.text = user?.loginName

        logOutButton = view.findViewById(R.id.logout_button)
        logOutButton.setOnClickListener { showDialog() }
    }

    private fun initDependencies() {
        appContext = AppContext.getInstance()
    }

    private fun showDialog() {
        AlertDialog.Builder(activity)
                .setTitle(R.string.log_out)
                .setMessage(R.string.log_out_message)
                .setPositiveButton(R.string.log_out) { _, _ -> logOut() }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun logOut() {
        // Logout runs before the listener calls, so the tabs are refreshed only after the user
        // service has been told to log out.
        appContext.userService.logout()

        // The hosting activity must implement IMainScreensListener, or this cast throws
        // ClassCastException.
        val iMainScreensListener = activity as IMainScreensListener
        iMainScreensListener.updateHomeTabText()
        iMainScreensListener.updateLoginTabText()
        iMainScreensListener.openLogInScreenImmediately()
    }

}
