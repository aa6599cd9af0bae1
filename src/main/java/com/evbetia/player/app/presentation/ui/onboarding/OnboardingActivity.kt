/*
 * Hosts the onboarding carousel in a ViewPager2, with a TabLayout as the page indicator. It
 * implements IOnboardingListener so each slide's buttons can move the pager or close the screen.
 * onCreate must call initViews before initAdapter, because initAdapter uses the lateinit viewPager
 * and tabLayout. The slides are built in initOnboardingFragment; only the second one carries the
 * finish flag, and goFinish simply closes the activity.
 */
package com.evbetia.player.app.presentation.ui.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.evbetia.android.player.R
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.presentation.adapter.BaseFragmentPagerAdapter
import com.evbetia.player.app.presentation.listener.IOnboardingListener
import com.evbetia.player.app.store.AndroidPropertyStore

import java.util.ArrayList

class OnboardingActivity : AppCompatActivity(), IOnboardingListener {

    private lateinit var fragmentPagerAdapter: BaseFragmentPagerAdapter
    private lateinit var propertyStore: AndroidPropertyStore

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        initDependencies()
        initViews()
        initAdapter()
    }

    private fun initDependencies() {
        val shareName = AndroidAppContext.getSharedPreferencesName(this)
        propertyStore = AndroidPropertyStore(this, shareName)
    }

    /**
     * Called by a slide's next button to advance one page; with two slides, page 0 moves to page
     * 1.
     */
    override fun goToNextSlide() {
        val currentItem = viewPager.currentItem
        if (currentItem < fragmentPagerAdapter.itemCount) {
            viewPager.setCurrentItem(viewPager.currentItem + 1)
        }
    }

    /**
     * Pressing back on page 0 does nothing, so the pager is never asked for page -1.
     */
    override fun goBack() {
        if (viewPager.currentItem > 0) {
            viewPager.setCurrentItem(viewPager.currentItem - 1)
        }
    }

    override fun goFinish() {
        finish()
    }

    private fun initViews() {
        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.view_pager)
    }

    /**
     * The adapter must be set on viewPager before attach is called, because
     * TabLayoutMediator.attach throws when the pager has no adapter. Passing true as autoRefresh
     * rebuilds the tabs whenever the adapter's data changes.
     */
    private fun initAdapter() {
        fragmentPagerAdapter = BaseFragmentPagerAdapter(supportFragmentManager, lifecycle)
        fragmentPagerAdapter.setList(initOnboardingFragment())
        viewPager.adapter = fragmentPagerAdapter
        // Tabs only serve as page indicators, so they need no configuration
        TabLayoutMediator(tabLayout, viewPager, true) { _, _ ->
        }.attach()
    }

    /**
     * The order of this list is the page order. Only the last entry passes showFinishButton =
     * true, so that slide shows finish instead of next.
     */
    private fun initOnboardingFragment(): List<Fragment> {
        val fragmentList: MutableList<Fragment> = ArrayList<Fragment>()

        fragmentList.add(OnBoardingFragment.newInstance(
            R.drawable.onboarding_background1,
            R.drawable.onboarding_frame1,
            R.drawable.onboarding_animation1,
            R.string.onboarding_title1,
            R.string.onboarding_subtitle1))

        fragmentList.add(OnBoardingFragment.newInstance(
            R.drawable.onboarding_background2,
            R.drawable.onboarding_frame2,
            R.drawable.onboarding_animation2,
            R.string.onboarding_title2,
            R.string.onboarding_subtitle2,
            showFinishButton = true))
        return fragmentList
    }

    companion object {
        /**
         * JvmStatic exposes newIntent as a static method, so Java callers can use it without going
         * through Companion.
         */
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, OnboardingActivity::class.java)
    }
}
