package it.prilezo.mymi.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.repo.UserStore
import app.shared.core.ui.HuaweiHelpFragment
import app.shared.core.ui.WelcomeFragment
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import it.prilezo.mymi.R
import it.prilezo.mymi.components.NonSwipeableViewPager
import it.prilezo.mymi.fragments.PermissionsFragment
import it.prilezo.mymi.fragments.PrivacyPolicyFragment
import it.prilezo.mymi.fragments.TermsOfServiceFragment
import it.prilezo.mymi.services.ForegroundService
import java.util.Locale

class TutorialActivity : FragmentActivity() {
    /**
     * Baseline for onWindowFocusChanged: the tutorial moves on only when the device count grows
     * above this.
     */
    private var deviceCountAtStart = 0
    lateinit var viewPager: NonSwipeableViewPager
    lateinit var tabLayout: TabLayout

    inner class PageChangeListener(private val redScreenIndices: List<Int>) :
        ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        /**
         * A page index listed in redScreenIndices swaps the indicator and navigation bar colors.
         */
        override fun onPageSelected(position: Int) {
            // Red screens get an accent indicator and a primary navigation bar,
            // the other screens the opposite
            if (!redScreenIndices.contains(position)) {
                tabLayout.setSelectedTabIndicatorColor(
                    ContextCompat.getColor(
                        this@TutorialActivity,
                        R.color.colorPrimary
                    )
                )
                window?.navigationBarColor =
                    ContextCompat.getColor(this@TutorialActivity, R.color.colorAccent)
            } else {
                tabLayout.setSelectedTabIndicatorColor(
                    ContextCompat.getColor(
                        this@TutorialActivity,
                        R.color.colorAccent
                    )
                )
                window?.navigationBarColor =
                    ContextCompat.getColor(this@TutorialActivity, R.color.colorPrimary)
            }
        }


        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    object TouchBlocker :
        View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * The page set is fixed when the adapter is built. Adding or removing a page here must also
     * keep redScreenIndices matching.
     */
    inner class TutorialPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        val fragments: Array<Fragment>
        val redScreenIndices: ArrayList<Int>

        init {
            redScreenIndices = arrayListOf()
            val manufacturer = Build.MANUFACTURER
            // The manufacturer is uppercased before comparing, so any casing of the name matches.
            if (manufacturer.uppercase(Locale.getDefault()) != "HUAWEI") {
                fragments = arrayOf(
                    WelcomeFragment(),
                    TermsOfServiceFragment(),
                    PermissionsFragment(),
                    PrivacyPolicyFragment()
                )
            } else {
                // Index 3 is the extra help page that only this branch adds.
                redScreenIndices.add(3)
                fragments = arrayOf(
                    WelcomeFragment(),
                    TermsOfServiceFragment(),
                    PermissionsFragment(),
                    HuaweiHelpFragment(),
                    PrivacyPolicyFragment()
                )
            }
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment = fragments[position]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        deviceCountAtStart = UserStore.user.devices.size

        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        viewPager = findViewById(R.id.nonSwipeableViewPager)
        tabLayout = findViewById(R.id.tabDots)
        val tutorialPagerAdapter = TutorialPagerAdapter(supportFragmentManager)
        viewPager.setAdapter(tutorialPagerAdapter)

        // Indices of the pages shown on a red screen
        val redScreenIndices = tutorialPagerAdapter.redScreenIndices

        // Add an OnPageChangeListener to the ViewPager
        viewPager.addOnPageChangeListener(PageChangeListener(redScreenIndices))


        // Bind the TabLayout to the ViewPager
        tabLayout.setupWithViewPager(viewPager, true)

        // Make the dot not interactive by getting the ViewGroup of the dot and setting an OnTouchListener that returns true
        val slidingTabStrip = tabLayout.getChildAt(0) as ViewGroup
        // Every tab dot ignores touches, so pages change only through code and Back.
        for (dot in slidingTabStrip.children) {
            dot.setOnTouchListener(TouchBlocker)
        }

        // changing the navigation bar colour
        window?.navigationBarColor =
            ContextCompat.getColor(this, R.color.colorAccent)

        ContextCompat.startForegroundService(this, Intent(this, ForegroundService::class.java))

        // Log tutorial begin
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, null)
    }

    override fun onBackPressed() {
        // Back on the first page leaves the tutorial; on any other page it goes to the previous
        // one.
        return if (viewPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed()
        } else {
            // Otherwise, select the previous step.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1)
        }
    }

    fun advanceToNextPage() {
        val right = viewPager.getCurrentItem() + 1
        val pagerAdapter = viewPager.getAdapter()
        // Example: on page 3 of 4 (index 3), right is 4, which is not less than the count of 4.
        // The tutorial ends.
        if (right < pagerAdapter!!.count) {
            // Move to the next page on a later loop iteration
            Handler().post {
                viewPager.setCurrentItem(
                    viewPager.getCurrentItem() + 1
                )
            }
        } else {
            // Log tutorial completion
            FirebaseAnalytics.getInstance(this)
                .logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, null)

            // If this is the last step, save the tutorialDone preference and open the main screen
            UserStore.tutorialDone = true
            // Saved before opening the main screen so SplashActivity skips the tutorial on later
            // launches.
            UserStore.save()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && deviceCountAtStart < UserStore.user.devices.size) {
            // The window regained focus and the number of devices increased; the new count is the
            // baseline for later focus gains.
            deviceCountAtStart = UserStore.user.devices.size
            advanceToNextPage()
        }
    }

}
