/*
 * Drives MainActivity under Robolectric against a started ForegroundService, checking the device
 * list rows, the add-cushion flow that a handshake event completes, the drawer's web pages and
 * policy screens, the stop-alarms screen reached through AlarmEvents, and the rating dialog on the
 * third start. Each test seeds UserStore first, and start() then saves it and opens the activity.
 * The helpers find the screen in use as the nav host's primary navigation fragment and run the
 * main looper with TestSupport.idle after each click. The service sits in a static field that
 * setUp clears, and start() creates it only while that field is null, so repeated starts within
 * one test share it.
 */
package it.prilezo.mymi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.events.AlarmEvent;
import app.events.HandshakeEvent;
import app.repo.Invite;
import app.repo.MyMiDevice;
import app.repo.UserStore;
import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.material.navigation.NavigationView;
import it.prilezo.mymi.activities.MainActivity;
import it.prilezo.mymi.fragments.*;
import it.prilezo.mymi.services.ForegroundService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device list, adding a cushion, the drawer, the stop-alarms screen and the rating dialog, inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Read once at class load, so tearDown can put it back after the rating test switches to
     * Italian.
     */
    private static final Locale LOCALE = Locale.getDefault();
    /**
     * Four distinct addresses, so that findDeviceByAddress can tell the test devices apart.
     */
    private static final String A1 = "00:11:22:33:44:01", A2 = "00:11:22:33:44:02", A3 = "00:11:22:33:44:03", A4 = "00:11:22:33:44:04";
    static ForegroundService service;

    @Before
    public void setUp() {
        service = null;
        TestSupport.reset();
        TestSupport.grantAll();
    }

    @After
    public void tearDown() {
        // This waits first so that a sync begun by the test does not overlap the close and the
        // next test's reset.
        TestSupport.waitUntil(() -> !UserStore.isSyncing);
        TestSupport.closeAll();
        Locale.setDefault(LOCALE);
    }

    /**
     * Sets only name, sex, address, battery, presence and connection; every other constructor slot
     * is null, the people list is empty and the last flag is false.
     */
    static MyMiDevice dev(String name, Character sex, String address, Integer battery, boolean presence, boolean connected) {
        return new MyMiDevice(null, name, sex, address, battery, null, presence, connected, null, null, null, null, null,
                new ArrayList<>(), false);
    }

    /**
     * Devices are added and saved before the activity starts, so the list binds with them. A
     * second call in the same test adds more devices and opens another MainActivity on the same
     * service, as the rating test does.
     */
    static MainActivity start(MyMiDevice... devices) {
        UserStore.user.getDevices().addAll(Arrays.asList(devices));
        UserStore.save();
        if (service == null) service = TestSupport.startService();
        return TestSupport.startMain(service).get();
    }

    static NavController nav(MainActivity main) {
        return Navigation.findNavController(main, R.id.nav_host_fragment);
    }

    /**
     * Each call looks the fragment up again, so a reference taken before navigating goes stale.
     */
    static Fragment shown(MainActivity main) {
        return ((NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static void click(MainActivity main, int id) {
        shown(main).requireView().findViewById(id).performClick();
        TestSupport.idle();
    }

    static View row(MainActivity main, int position) {
        RecyclerView list = shown(main).requireView().findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out,
        // so this works only for rows bound on screen.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int image(View view, int id) {
        // Robolectric's shadow records the resource id that the drawable was made from, so icons
        // are compared by id and not by pixels.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void deviceListShowsOwnThenAssociatedDevices() {
        MyMiDevice joined = dev("Guest", 'm', A4, 100, true, true);
        joined.setGuest(true); // as the server sends a device joined through an invite
        // Added without saving here; start() saves it together with the own devices.
        UserStore.user.getAssociated_devices().add(joined);
        MainActivity main = start(dev("Anna", 'f', A1, 100, true, true), dev("Bruno", 'm', A2, 40, false, true),
                dev(null, null, A3, 10, true, false));
        // Own devices come first in the order given, then the associated one. The device with a
        // null name shows the default label, and the one with connected false reads as not
        // connected even though presence is true.
        String[][] rows = {{"Anna", "On board"}, {"Bruno", "Not on board"}, {"Your child", "Not connected"}, {"Guest", "Associated"}};
        // Expected icons for batteries of 100, 40 and 10; the associated row has none.
        int[] batteries = {R.drawable.ic_battery5, R.drawable.ic_battery2, R.drawable.ic_battery1};
        for (int i = 0; i < 4; i++) {
            View row = row(main, i);
            assertEquals(rows[i][0], text(row, R.id.nameTextView));
            assertEquals(rows[i][1], text(row, R.id.onBoardTextView));
            // Only the three own rows (i < 3) show the battery and edit icons.
            assertEquals(i < 3, row.findViewById(R.id.batteryImageView).getVisibility() == View.VISIBLE);
            assertEquals(i < 3, row.findViewById(R.id.editImageView).getVisibility() == View.VISIBLE);
            if (i < 3) assertEquals(batteries[i], image(row, R.id.batteryImageView));
        }
        assertEquals(View.GONE, shown(main).requireView().findViewById(R.id.noDevices).getVisibility());
        // the guest row's views bound again for an own cushion, as a recycled row is
        RecyclerView list = shown(main).requireView().findViewById(R.id.recyclerView);
        // Binds adapter position 0 into the holder at position 3, as the list does when it reuses
        // a guest row. Both icons must become visible again, so the binder has to set visibility
        // both ways and not only hide.
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(3), 0);
        assertEquals(View.VISIBLE, row(main, 3).findViewById(R.id.batteryImageView).getVisibility());
        assertEquals(View.VISIBLE, row(main, 3).findViewById(R.id.editImageView).getVisibility());

        // A tap on the associated row opens its details; the test pops back to the list before
        // trying an edit icon.
        row(main, 3).performClick();
        TestSupport.idle();
        assertTrue(shown(main) instanceof DetailsFragment);
        nav(main).popBackStack();
        TestSupport.idle();
        // The edit icon of the second row opens AddChildFragment with that device's name already
        // filled in.
        row(main, 1).findViewById(R.id.editImageView).performClick();
        TestSupport.idle();
        assertTrue(shown(main) instanceof AddChildFragment);
        assertEquals("Bruno", text(shown(main).requireView(), R.id.nameEditText));

        // The sync ends before the lists are cleared. Popping back rebinds the list with nothing,
        // which must show the no-devices view.
        TestSupport.waitUntil(() -> !UserStore.isSyncing);
        UserStore.user.getDevices().clear();
        UserStore.user.getAssociated_devices().clear();
        nav(main).popBackStack();
        TestSupport.idle();
        assertEquals(View.VISIBLE, shown(main).requireView().findViewById(R.id.noDevices).getVisibility());
    }

    @Test
    public void addCushionNamesTheHandshakenDevice() throws Exception {
        // Starts with no devices; the floating button, then new cushion, then next lead to the
        // second pairing step.
        MainActivity main = start();
        click(main, R.id.floatingActionButton);
        click(main, R.id.newCushion);
        click(main, R.id.next);
        assertTrue(shown(main) instanceof AddDevicePart2Fragment);

        // The device is stored before the handshake is posted, so the handler can find it by the
        // address of the remote device in the event.
        UserStore.user.getDevices().add(dev(null, null, A1, null, false, true));
        EventBus.getDefault().post(new HandshakeEvent(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(A1), 1));
        TestSupport.idle();
        assertTrue(shown(main) instanceof AddChildFragment);
        // the two pairing screens' image timers end with their views
        for (Thread timer : Thread.getAllStackTraces().keySet()) {
            if (timer.getName().equals("imageSwitcher")) {
                // join with a timeout returns even if the thread still runs, so the isAlive check
                // is what fails the test.
                timer.join(2_000);
                assertFalse(timer.isAlive());
            }
        }
        EditText name = shown(main).requireView().findViewById(R.id.nameEditText);
        // A name of only spaces counts as empty: the error is set and the screen does not change.
        name.setText("  ");
        click(main, R.id.maleFab);
        assertEquals("Please enter a name", String.valueOf(name.getError()));
        assertTrue(shown(main) instanceof AddChildFragment);

        // This name has 38 characters; both the stored name and the list row keep only the first
        // 32.
        String longName = "Giulia Maria Beatrice Anna Sofia Rossi";
        name.setText(longName);
        // The female button saves sex 'f' and moves on to AddedDeviceFragment.
        click(main, R.id.femaleFab);
        MyMiDevice device = UserStore.findDeviceByAddress(A1);
        assertEquals(longName.substring(0, 32), device.getName());
        assertEquals(Character.valueOf('f'), device.getSex());
        assertTrue(shown(main) instanceof AddedDeviceFragment);
        click(main, R.id.floatingActionButton);
        assertTrue(shown(main) instanceof MainFragment);
        assertEquals(longName.substring(0, 32), text(row(main, 0), R.id.nameTextView));
    }

    @Test
    public void drawerOpensPagesAndPoliciesAndSyncsNewsletter() {
        // Set before start; the newsletter check later reads this user's record from the test
        // server by its id.
        UserStore.user.setEmail("anna@example.com");
        MainActivity main = start();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Each drawer item is paired with the string resource of the URL that its web page must
        // load.
        int[][] pages = {{R.id.who_we_are_item, R.string.who_we_are_url}, {R.id.discover_mymi_item, R.string.mymi_site_url},
                {R.id.law_item, R.string.law_url}, {R.id.amnesia_item, R.string.amnesia_url},
                {R.id.help_item, R.string.help_url}, {R.id.to_semiperdo_item, R.string.to_semiperdo_url}};
        for (int[] page : pages) {
            select(main, menu, page[0]);
            WebView web = shown(main).requireView().findViewById(R.id.webView);
            assertEquals(main.getString(page[1]), shadowOf(web).getLastLoadedUrl());
            // Popping back after each page returns to the same starting screen for the next item.
            nav(main).popBackStack();
        }
        select(main, menu, R.id.tos_item);
        assertTrue(shown(main) instanceof TermsOfServiceFragment);
        // Opened from the drawer, the terms screen hides its button, and the privacy screen hides
        // its accept button and its text field.
        assertEquals(View.GONE, shown(main).requireView().findViewById(R.id.button).getVisibility());
        select(main, menu, R.id.privacy_policy_item);
        View policy = shown(main).requireView();
        assertTrue(shown(main) instanceof PrivacyPolicyFragment);
        assertEquals(View.GONE, policy.findViewById(R.id.acceptButton).getVisibility());
        assertEquals(View.GONE, policy.findViewById(R.id.editText).getVisibility());

        TestSupport.waitUntil(() -> !UserStore.isSyncing);
        assertFalse(TestSupport.SERVER.getUser(UserStore.user.getId()).get("newsletter").getAsBoolean());
        CheckBox newsletter = policy.findViewById(R.id.switchNewsletter);
        // The click happens with the box pressed, as a real tap leaves it; the server value goes
        // from false to true only after the following sync.
        newsletter.setPressed(true);
        newsletter.performClick();
        TestSupport.waitUntil(() -> !UserStore.isSyncing);
        assertTrue(TestSupport.SERVER.getUser(UserStore.user.getId()).get("newsletter").getAsBoolean());
    }

    static void select(MainActivity main, Menu menu, int id) {
        // Calls the activity's drawer handler directly, which must report the item as handled,
        // then idles so the navigation lands.
        assertTrue(main.onNavigationItemSelected(menu.findItem(id)));
        TestSupport.idle();
    }

    @Test
    public void stopAlarmsCountsDownOnlyWithPeopleAndStops() {
        // Only the first device has an associated person; the second has none.
        MyMiDevice shared = dev("Anna", 'f', A1, null, true, true);
        shared.getAssociatedPeople().add(new Invite("ABCD2345", "Nonna"));
        MainActivity main = start(shared, dev("Bruno", 'm', A2, null, true, true));
        TextView seconds = alarm(main, A1, 3);
        assertEquals(View.VISIBLE, seconds.getVisibility());
        String countdown = seconds.getText().toString();
        // Strips non-digits to get the count, for example "195 seconds" gives 195. It must lie in
        // (180, 200] and match the formatted n_seconds string, which allows for time passed since
        // the countdown began.
        long left = Long.parseLong(countdown.replaceAll("\\D", ""));
        assertTrue(left > 180 && left <= 200 && countdown.equals(main.getString(R.string.n_seconds, left)));
        // Stopping sets the service's phase back to 0 and returns to the main list.
        assertEquals(3, service.getAlarmPhase());
        click(main, R.id.stopAlarmsButton);
        assertEquals(0, service.getAlarmPhase());
        assertTrue(shown(main) instanceof MainFragment);

        // With no associated people, phase 3 shows no countdown; at phase 6 the device with people
        // shows none either.
        assertEquals(View.GONE, alarm(main, A2, 3).getVisibility());
        assertEquals(View.GONE, alarm(main, A1, 6).getVisibility());
    }

    /** The alarm as the service runs it (phase 1 from the device, then the given phase); the screen's seconds text. */
    TextView alarm(MainActivity main, String address, int phase) {
        EventBus.getDefault().post(new AlarmEvent(UserStore.findDeviceByAddress(address), 1));
        // Only phase 6 carries the device, so for the other phases the screen knows the device
        // only from the phase 1 event before it.
        EventBus.getDefault().post(new AlarmEvent(phase == 6 ? UserStore.findDeviceByAddress(address) : null, phase));
        TestSupport.idle();
        assertTrue(shown(main) instanceof StopAlarmsFragment);
        return shown(main).requireView().findViewById(R.id.secondsRemainingTextView);
    }

    /** Collects what the event bus caught from a subscriber. */
    public static class Errors {
        /**
         * Filled from the bus posting thread and read by the test after unregistering.
         */
        final List<Throwable> caught = new ArrayList<>();

        @Subscribe
        public void onError(SubscriberExceptionEvent event) {
            caught.add(event.throwable);
        }
    }

    @Test
    public void alarmsBeforeConnectionOrWhilePausedOpenStopAlarmsWithTheirPhase() {
        // With a subscriber for SubscriberExceptionEvent registered, exceptions thrown inside
        // other handlers reach the test as well as the log.
        Errors errors = new Errors();
        EventBus.getDefault().register(errors);
        service = TestSupport.startService();
        TestSupport.bind(service);
        // Only created at first, so the phase 3 event arrives while the activity exists but has
        // not started.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        EventBus.getDefault().post(new AlarmEvent(null, 3)); // before the service connects
        TestSupport.track(controller.start().resume().visible());
        List<Integer> phases = new ArrayList<>();
        // Records the phase argument each time the stop-alarms destination is entered.
        nav(controller.get()).addOnDestinationChangedListener((c, destination, args) -> {
            if (destination.getId() == R.id.stopAlarmsFragment) phases.add(args.getInt("EXTRA_ALARMS_PHASE"));
        });
        // The phase 4 event arrives while the activity is paused. After resume the screen must
        // open with phase 4, and no handler may have thrown.
        controller.pause();
        EventBus.getDefault().post(new AlarmEvent(null, 4));
        controller.resume();
        TestSupport.idle();
        EventBus.getDefault().unregister(errors);
        assertEquals(List.of(), errors.caught);
        assertEquals(List.of(4), phases);
    }

    @Test
    public void ratingDialogOnThirdSessionSendsFeedback() {
        Locale.setDefault(Locale.ITALIAN);
        UserStore.user.setEmail("anna@example.com");
        MainActivity main = null;
        // Each pass opens a new MainActivity, and only the third must have shown the rating
        // dialog.
        for (int session = 1; session <= 3; session++) {
            main = start();
            assertEquals(session == 3, ShadowDialog.getLatestDialog() instanceof RatingDialog);
        }
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(1);
        // A one-star rating must reveal the feedback layout.
        TestSupport.idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_feedback).getVisibility());
        // The sync ends before submitting, so the user id used in the expected server call below
        // is settled.
        TestSupport.waitUntil(() -> !UserStore.isSyncing);
        ((EditText) dialog.findViewById(R.id.dialog_rating_feedback)).setText("Troppi allarmi");
        dialog.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        // The feedback reaches the server asynchronously, so the test polls the server's call log
        // for the exact text with the user's id.
        TestSupport.waitUntil(() -> TestSupport.SERVER.getCalls().contains("sendFeedback " + UserStore.user.getId() + " Troppi allarmi"));
        assertEquals(main.getString(R.string.thanks_for_feedback), ShadowToast.getTextOfLatestToast());
    }
}
