/*
 * Shows the welcome screen, choosing the shelf-screen or the regular layout, and routes its two
 * buttons. On a shelf screen, start closes the screen and records onboardingIsShown in the
 * property store. On other screens, start opens OnboardingActivity and closes. Skip closes the
 * screen and records the flag. initDependencies runs before initListeners so propertyStore is set
 * before any click can use it.
 */
package com.evbetia.player.app.presentation.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.evbetia.android.player.R
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.presentation.utils.ShelfScreenUtils
import com.evbetia.player.app.store.AndroidPropertyStore

class WelcomeActivity : AppCompatActivity() {

    /**
     * Nullable, so the start click handler is wired only if start_button is found in the inflated
     * layout.
     */
    private var startButton: Button? = null
    private lateinit var skipButton: Button
    private lateinit var propertyStore: AndroidPropertyStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is chosen once per creation; the start button repeats the same check when it
        // is clicked.
        val layout = if (ShelfScreenUtils.isShelfScreen(this)) {
            R.layout.activity_welcome_shelf
        } else {
            R.layout.activity_welcome
        }
        setContentView(layout)
        initDependencies()
        initViews()
        initListeners()
    }

    private fun initDependencies() {
        val shareName = AndroidAppContext.getSharedPreferencesName(this)
        propertyStore = AndroidPropertyStore(this, shareName)
    }

    private fun initViews() {
        startButton = findViewById(R.id.start_button)
        skipButton = findViewById(R.id.skip_button)
    }

    private fun initListeners() {
        startButton?.setOnClickListener {
            if (ShelfScreenUtils.isShelfScreen(this)) {
                finish()
                propertyStore.putBoolean("onboardingIsShown", true)
            } else {
                // On a regular screen, onboarding starts before this activity finishes, and this
                // branch does not write the flag.
                startActivity(OnboardingActivity.newIntent(this))
                finish()
            }
        }

        skipButton.setOnClickListener {
            finish()
            propertyStore.putBoolean("onboardingIsShown", true)
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, WelcomeActivity::class.java)
    }

}
