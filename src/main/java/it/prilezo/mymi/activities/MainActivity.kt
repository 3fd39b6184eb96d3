package it.prilezo.mymi.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import app.api.actions.ClearAlertsAction
import app.api.actions.FeedbackOwner
import app.api.actions.FeedbackSender
import app.api.actions.RefreshDevicesAction
import app.api.actions.RefreshPeopleAction
import app.api.actions.RefreshStatusAction
import app.events.AlarmEvent
import app.shared.core.permissions.PermissionsChecker
import app.repo.UserStore
import app.shared.core.service.ForegroundServiceConnection
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.material.navigation.NavigationView
import it.prilezo.mymi.R
import it.prilezo.mymi.fragments.PermissionsFragment
import it.prilezo.mymi.services.ForegroundService
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Starts true so alarm events that arrive before the first onPause navigate at once.
     */
    private var isResumed = true
    private var alarmsPhase = 0
    /**
     * Set while the activity is paused so onResume can open the stop alarms screen later.
     */
    private var pendingAlarmNavigation = false
    private lateinit var fgServiceConnection: ForegroundServiceConnection
    private lateinit var serviceConnection: ForegroundServiceConnection

    /**
     * Loads the URL string resource and hands it to the WebView destination as "url".
     */
    fun openWebPage(urlStringId: Int) {
        // Avoid opening another WebView on top of the one already shown
        if (isDifferentDestination(R.id.webViewFragment)) {
            val args = bundleOf("url" to getString(urlStringId))
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.webViewFragment, args)
        }
    }

    fun isDifferentDestination(destinationId: Int): Boolean {
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
        val currentDestination = navController.currentDestination
        return currentDestination == null || destinationId != currentDestination.id
    }

    /**
     * Needs fgServiceConnection to be assigned, which happens only in the connected callback. The
     * screen gets the phase stored in alarmsPhase.
     */
    fun navigateToStopAlarms() {
        val args =
            bundleOf(
                "EXTRA_ALARMS_PHASE" to alarmsPhase,
                "EXTRA_MYMI_DEVICE_ADDRESS" to fgServiceConnection.service.currentDevice?.address,
                "EXTRA_SCHEDULED_EXECUTION_TIME" to fgServiceConnection.service.wakeLockDeadline
            )
        Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.stopAlarmsFragment, args)
    }

    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when {
            // InAppBrowser
            menuItem.itemId == R.id.who_we_are_item -> openWebPage(R.string.who_we_are_url)
            menuItem.itemId == R.id.discover_mymi_item -> openWebPage(R.string.mymi_site_url)
            menuItem.itemId == R.id.tos_item -> if (isDifferentDestination(R.id.termsOfServiceFragment)) {
                val args = bundleOf("EXTRA_IN_TUTORIAL" to false)
                Navigation.findNavController(this, R.id.nav_host_fragment)
                    .navigate(R.id.termsOfServiceFragment, args)
            }
            menuItem.itemId == R.id.privacy_policy_item -> if (isDifferentDestination(R.id.privacyPolicyFragment)) Navigation.findNavController(
                this,
                R.id.nav_host_fragment
            )
                .navigate(R.id.privacyPolicyFragment)
            menuItem.itemId == R.id.law_item -> openWebPage(R.string.law_url)
            menuItem.itemId == R.id.amnesia_item -> openWebPage(R.string.amnesia_url)
            menuItem.itemId == R.id.help_item -> openWebPage(R.string.help_url)
            menuItem.itemId == R.id.scan_qr_code_item -> if (isDifferentDestination(R.id.scanQRCodeFragment)) Navigation.findNavController(
                this,
                R.id.nav_host_fragment
            )
                .navigate(R.id.scanQRCodeFragment)
            menuItem.itemId == R.id.to_semiperdo_item -> openWebPage(R.string.to_semiperdo_url)
            else -> return false
        }
        menuItem.isChecked = true // Highlight the selected item
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAlarmEvent(alarmEvent: AlarmEvent) {
        // Example: phase 3 with a device present and babyPresence false goes into the early
        // branch. The device is not null, so nothing is navigated and the pending flag is left as
        // it was.
        val phase = alarmEvent.eventType
        // Before the service connects there is nothing to read; the connected callback replays the
        // service's phase.
        if (!this::fgServiceConnection.isInitialized) return

        // Phase 6, or a phase above 1 while the current device reports the baby, opens the stop alarms screen
        if (!((phase != 0 && phase > 1 && fgServiceConnection.service.currentDevice != null &&
                    fgServiceConnection.service.currentDevice!!.babyPresence) || phase == 6)
        ) {
            // Phase 0 or 1 cancels any deferred navigation.
            if (phase <= 1) pendingAlarmNavigation = false
            // if our device is not present, start navigation for disconnections
            if (phase > 1 && fgServiceConnection.service.currentDevice == null)
                if (!isResumed) { // If main activity is paused, wait to open stop alarms fragment.
                    alarmsPhase = phase
                    pendingAlarmNavigation = true // Set pending navigation flag
                } else {
                    alarmsPhase = phase
                    navigateToStopAlarms()
                    pendingAlarmNavigation =
                        false // Reset the flag since navigation has been triggered
                }

            return
        }

        // Stored before the resume check so a deferred navigation in onResume uses this phase.
        alarmsPhase = phase
        if (!isResumed) {
            pendingAlarmNavigation = true // Set pending navigation flag
        } else {
            navigateToStopAlarms()
            pendingAlarmNavigation = false // Reset the flag since navigation has been triggered
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val drawer_layout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val nav_view = findViewById<NavigationView>(R.id.nav_view)
        setSupportActionBar(toolbar)
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        // The start destination of the graph is the only top level destination
        var appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setDrawerLayout(drawer_layout)
            .build()
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)

        NavigationUI.setupWithNavController(nav_view, navController)
        // This replaces the listener set above, so item clicks are handled by
        // onNavigationItemSelected.
        nav_view.setNavigationItemSelectedListener(this)
        val headerView = nav_view.getHeaderView(0)
        val versionNameTextView = headerView.findViewById<AppCompatTextView>(R.id.versionName)
        versionNameTextView.text = "1.5.4"
        // Defaults to true when the extra is absent, so a normal launch acts on phase 2 when the
        // service connects.
        val stopPhase1OnAppOpen = intent.getBooleanExtra("STOP_PHASE1_ON_APP_OPEN", true)

        // Test the language at startup
        val currentLocale = Locale.getDefault()

        // Everything here runs only once the service is bound. fgServiceConnection is not usable
        // before this callback.
        serviceConnection = ForegroundServiceConnection({
            // On connected callback
            fgServiceConnection = it
            // A service already in phase 2 is sent a phase 0 event when the app opens.
            if (stopPhase1OnAppOpen && fgServiceConnection.service.alarmPhase == 2) {
                EventBus.getDefault().post(AlarmEvent(null, 0))
            }

            // The rating dialog is shown only for Italian locales, with no active alarm and a user
            // email present.
            if (currentLocale.language == Locale("it").language && fgServiceConnection.service.alarmPhase == 0 && UserStore.user.email != null) {
                val ratingDialogBuilder = RatingDialog.Builder(this@MainActivity).apply {
                    session(3)
                    threshold(3)
                    title(R.string.do_you_like_mymi)
                    positiveButton(R.string.like_it)
                    negativeButton(R.string.dont_like_it) { RefreshDevicesAction.INSTANCE.run() }
                    ratingBarColor(R.color.colorPrimary)
                    formTitle(R.string.feedback_form_title)
                    formHint(R.string.feedback_form_hint)
                    formSubmitText(R.string.feedback_send)
                    formCancelText(R.string.feedback_cancel)
                    playstoreUrl(this@MainActivity.getString(R.string.playstore_url))

                    onRatingBarFormSubmit { FeedbackSender(FeedbackOwner(this@MainActivity)).send(it) }
                    onThresholdCleared { _, _, _ -> RefreshPeopleAction.INSTANCE.run() }
                    // A listener here takes the place of the library's own, which opens the feedback form
                    onThresholdFailed { dialog, _, _ ->
                        RefreshStatusAction.INSTANCE.run()
                        dialog?.findViewById<View>(R.id.layout_rating)?.visibility = View.GONE
                        dialog?.findViewById<View>(R.id.layout_feedback)?.visibility = View.VISIBLE
                    }
                    onRatingChanged { _, _ -> ClearAlertsAction.INSTANCE.run() }
                }
                RatingDialog(this@MainActivity, ratingDialogBuilder).show()
            }

            // Replays the service's current device and phase so an alarm that started before the
            // activity existed still opens its screen.
            onAlarmEvent(
                AlarmEvent(
                    fgServiceConnection.service.currentDevice,
                    fgServiceConnection.service.alarmPhase
                )
            )
        }, null)
        val serviceIntent = Intent(this, ForegroundService::class.java)
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives asynchronously.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)

        // Start ensures service is running even if unbound.
        startService(serviceIntent)

        // changing the navigation bar colour
        window?.navigationBarColor = ContextCompat.getColor(this, R.color.colorAccent)

        // UserStore needs its context set before load.
        UserStore.appContext = this
        UserStore.load()

        // Set after load so the loaded user data does not overwrite the current language.
        UserStore.user.lang = currentLocale.language
        UserStore.sync(null)

        // Register the activity for receiving alarm events via EventBus
        EventBus.getDefault().register(this)
        ContextCompat.startForegroundService(this, Intent(this, ForegroundService::class.java))
    }

    override fun onDestroy() {
        super.onDestroy()
        UserStore.save()

        // Unregister the activity from alarm events
        EventBus.getDefault().unregister(this)
        // Unbound whether or not the service has connected yet.
        unbindService(serviceConnection)
    }

    override fun onPause() {
        super.onPause()
        // Change the flag to false when the activity is not in the foreground
        isResumed = false
    }

    override fun onResume() {
        super.onResume()
        // Change the flag to true when the activity is in the foreground
        isResumed = true

        // Check if there's a pending navigation to be performed
        if (pendingAlarmNavigation) {
            // The deferred navigation runs here because navigating while paused was postponed.
            navigateToStopAlarms()
            pendingAlarmNavigation = false // Reset the flag
        }

        // Start the PermissionsFragment in GenericFragmentActivity if the required
        // permissions are not granted
        if (!PermissionsChecker.hasRequiredPermissions(this)) {
            val permissionsIntent = Intent(this, GenericFragmentActivity::class.java).also {
                it.putExtra("EXTRA_FRAGMENT", PermissionsFragment::class.java)
                it.putExtra("EXTRA_IN_TUTORIAL", false)
            }
            startActivity(permissionsIntent)
        }
    }

}
