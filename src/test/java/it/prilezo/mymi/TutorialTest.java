/*
 * Drives the app's first-run path through Robolectric as a user would, and checks what reaches
 * UserStore, the ApiServer and the preferences. The main test goes from the splash screen through
 * the tutorial pages: welcome, terms, permissions and privacy. On the way it refuses permissions
 * once, answers the battery dialog and types emails until the accept button unlocks, and it ends
 * in MainActivity. Two shorter tests check that MainActivity without permissions opens a separate
 * permissions screen, and that the tutorial page advances only once after a device appears. The
 * helpers look up the pager's current page through its adapter, click views by id and answer the
 * shown AlertDialog, idling the main looper after each step.
 */
package it.prilezo.mymi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.repo.UserStore;
import app.shared.core.ui.WelcomeFragment;
import com.google.gson.JsonObject;
import it.prilezo.mymi.activities.GenericFragmentActivity;
import it.prilezo.mymi.activities.MainActivity;
import it.prilezo.mymi.activities.SplashActivity;
import it.prilezo.mymi.activities.TutorialActivity;
import it.prilezo.mymi.fragments.PermissionsFragment;
import it.prilezo.mymi.fragments.PrivacyPolicyFragment;
import it.prilezo.mymi.fragments.TermsOfServiceFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.closeAll();
    }

    @Test
    public void tutorialWalksPagesAndEndsInMain() throws Exception {
        Activity splash = TestSupport.track(Robolectric.buildActivity(SplashActivity.class).setup()).get();
        // With a blank user and tutorialDone false from reset, the splash screen is expected to
        // start TutorialActivity next.
        TutorialActivity t = (TutorialActivity) TestSupport.follow(splash);
        click(page(t, WelcomeFragment.class), R.id.welcomeButton);
        click(page(t, TermsOfServiceFragment.class), R.id.button);
        Fragment permissions = page(t, PermissionsFragment.class);
        // Back from the permissions page returns to terms, which the next line checks before
        // moving forward again.
        t.onBackPressed();
        TestSupport.idle();
        click(page(t, TermsOfServiceFragment.class), R.id.button);

        click(permissions, R.id.grantPermissionsButton);
        // With nothing granted, the click asks the system; Robolectric records the request as a
        // started activity with the permission action.
        ShadowActivity.IntentForResult request = shadowOf(t).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        // Refused in the system's dialog, then granted in the settings.
        t.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        TestSupport.idle();
        page(t, PermissionsFragment.class);
        TestSupport.grantAll();
        // With everything granted, the same button now shows the battery dialog instead of the
        // system request.
        click(permissions, R.id.grantPermissionsButton);
        // Yes on the battery dialog opens the system screen; coming back moves on.
        answer(android.R.id.button1);
        Intent battery = shadowOf(t).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // Even a cancelled result from the settings screen moves the tutorial on.
        shadowOf(t).receiveResult(battery, Activity.RESULT_CANCELED, null);
        TestSupport.idle();

        Fragment privacy = page(t, PrivacyPolicyFragment.class);
        EditText email = privacy.requireView().findViewById(R.id.editText);
        Button accept = privacy.requireView().findViewById(R.id.acceptButton);
        // The button is disabled while the field is still empty.
        assertFalse(accept.isEnabled());
        // Of these inputs only those ending in .com enable the button; for example, parent@example
        // stays disabled. The last entry leaves a valid address in the field for the click, and
        // the assertion message is the text, so a failure names the input.
        for (String text : new String[] {"parent@example.com", "parent@", "", "parent@example", "parent@example.com"}) {
            email.setText(text);
            assertEquals(text, text.endsWith(".com"), accept.isEnabled());
        }
        accept.performClick();
        TestSupport.idle();
        // Accepting syncs the user, and the id is set when the server's answer is merged.
        TestSupport.waitUntil(() -> UserStore.user.getId() != null);
        JsonObject synced = TestSupport.SERVER.getUser(UserStore.user.getId());
        assertEquals("parent@example.com", synced.get("email").getAsString());
        // The tutorial closes itself, and the last activity it started is MainActivity.
        assertTrue(t.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(t).getNextStartedActivity().getComponent().getClassName());

        // A blank store followed by load proves that the email, the note and tutorialDone were
        // saved to preferences, not only kept in memory.
        TestSupport.reset();
        UserStore.load();
        assertEquals("parent@example.com", UserStore.user.getEmail());
        // The note begins with the device maker, followed by a comma and a space.
        assertTrue(UserStore.user.getNote().startsWith(Build.MANUFACTURER + ", "));
        assertEquals(UserStore.user.getNote(), synced.get("note").getAsString());
        assertTrue(UserStore.tutorialDone);
    }

    @Test
    public void missingPermissionOpensPermissionsScreenUntilGranted() {
        // No permissions are granted in this test, so MainActivity is expected to start another
        // screen at once.
        MainActivity main = TestSupport.startMain(TestSupport.startService()).get();
        FragmentActivity screen = (FragmentActivity) TestSupport.follow(main);
        assertEquals(GenericFragmentActivity.class, screen.getClass());
        Fragment permissions = screen.getSupportFragmentManager().findFragmentById(R.id.tosFragment);
        assertEquals(PermissionsFragment.class, permissions.getClass());
        // getBoolean defaults to true here, so this passes only if the argument is present and
        // false.
        assertFalse(permissions.requireArguments().getBoolean("EXTRA_IN_TUTORIAL", true));

        TestSupport.grantAll();
        click(permissions, R.id.grantPermissionsButton);
        // button2 is the negative button: once permissions are granted, declining the battery
        // dialog is enough to close the screen.
        answer(android.R.id.button2);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void addedDeviceAdvancesTheTutorialOnce() {
        ActivityController<TutorialActivity> controller = TestSupport.track(Robolectric.buildActivity(TutorialActivity.class).setup());
        // The device is added after the activity is set up, so only a later focus change can
        // notice it.
        UserStore.user.getDevices().add(SharingTest.device("00:11:22:33:44:01", "Anna", 'f'));
        for (int i = 0; i < 3; i++) {
            // Focus is lost and regained three times, yet the page index must move by only one.
            controller.windowFocusChanged(false).windowFocusChanged(true);
            TestSupport.idle();
        }
        assertEquals(1, controller.get().viewPager.getCurrentItem());
    }

    private static Fragment page(TutorialActivity t, Class<?> type) {
        // Looks the page up through the adapter at the pager's current index and fails unless it
        // has the expected class.
        Fragment shown = ((TutorialActivity.TutorialPagerAdapter) t.viewPager.getAdapter())
                .getItem(t.viewPager.getCurrentItem());
        assertEquals(type, shown.getClass());
        return shown;
    }

    private static void click(Fragment fragment, int id) {
        fragment.requireView().findViewById(id).performClick();
        TestSupport.idle();
    }

    private static void answer(int button) {
        // Play services may add its own dialog (not available here): answer the app's.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Answers the first AlertDialog still showing; the shown-dialog list also keeps
            // dialogs that were already dismissed.
            if (d instanceof AlertDialog && d.isShowing()) {
                d.findViewById(button).performClick();
                TestSupport.idle();
                return;
            }
        }
        fail("no dialog");
    }
}
