/*
 * Test helpers shared by the Robolectric tests. A static block starts one ApiServer on a free port
 * and sets the api.url system property to its address. It then reads ApiClient.service, so
 * ApiClient is first loaded with the property already set, and a null service fails here rather
 * than inside a test. reset puts UserStore's static fields in a known blank state and is called
 * before each test. startService, track and follow register what they start in OPEN, and closeAll,
 * called after each test, shuts it all down newest first. waitUntil and idle run the tasks queued
 * on the main looper, where the app's posted work waits.
 */
package it.prilezo.mymi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.api.ApiClient;
import app.repo.LanguageSettings;
import app.repo.UserStore;
import it.prilezo.mymi.activities.MainActivity;
import it.prilezo.mymi.services.ForegroundService;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import stubserver.ApiServer;

/** Shared by the tests: the server stand-in, a clean store, the app's start, waiting and clean-up. */
public final class TestSupport {
    /** One server per Robolectric sandbox (graphics modes differ), bound to that sandbox's ApiClient at once. */
    public static final ApiServer SERVER = new ApiServer(0);
    /**
     * Holds everything to shut after a test, in the order it was started. The list is static, so
     * closeAll must empty it.
     */
    private static final List<AutoCloseable> OPEN = new ArrayList<>();

    static {
        SERVER.start();
        System.setProperty("api.url", "http://127.0.0.1:" + SERVER.getPort() + "/");
        // Throws if ApiClient did not build its service.
        Objects.requireNonNull(ApiClient.service);
    }

    public static Application reset() {
        // UserStore's fields are static, so without this reset a user or a flag from one test
        // could carry into the next one run in the same sandbox.
        Application app = RuntimeEnvironment.getApplication();
        UserStore.appContext = app;
        // Builds an empty user with no id and two empty device lists, the same shape that
        // StoreTest expects load to give for empty data.
        UserStore.user = new LanguageSettings(null, null, null, false, new ArrayList<>(), new ArrayList<>(), null, null);
        UserStore.tutorialDone = false;
        UserStore.isSyncing = false;
        UserStore.pendingSync = false;
        return app;
    }

    /**
     * Grants all four permissions at once, as if the user had allowed each one in the system
     * dialog.
     */
    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA);
    }

    public static ForegroundService startService() {
        // The service is only created, not started, and its destroy is queued for closeAll.
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class).create();
        OPEN.add(controller::destroy);
        return controller.get();
    }

    /** Starts MainActivity with the foreground service bound, as the system would bind it. */
    public static ActivityController<MainActivity> startMain(ForegroundService service) {
        // Binding must come before setup, because if the activity binds during its creation it
        // would otherwise get no binder.
        bind(service);
        return track(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Hands the service to whoever binds it, as the system would. */
    public static void bind(ForegroundService service) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric then returns this binder, taken from the service's own onBind, to any
        // bindService call for that component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ForegroundService.class), service.onBind(new Intent()));
    }

    public static <A extends Activity> ActivityController<A> track(ActivityController<A> controller) {
        OPEN.add(controller);
        // Runs what the lifecycle calls posted, so the activity is settled when it is returned.
        idle();
        return controller;
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static Activity follow(Activity from) {
        // Takes the most recent start off Robolectric's list, so the same intent is not returned a
        // second time.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) fail("no activity started");
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The activity is built with that intent, so its extras reach the new activity as they
            // would on a device.
            return track(Robolectric.buildActivity(type, next).setup()).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void closeAll() {
        // Closes newest first, so an activity closes before the service it was bound to.
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            try {
                OPEN.get(i).close();
            } catch (Exception ignored) {
                // already destroyed by the app itself
            }
        }
        // The list is static, so it is emptied for the next test.
        OPEN.clear();
    }

    public static void idle() {
        // Runs the tasks due on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    public static void waitUntil(BooleanSupplier condition) {
        // Sets a deadline ten seconds from now; past that the test fails rather than hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            // The condition is checked after idling, so a callback posted to the main thread has
            // run before the condition is read.
            if (condition.getAsBoolean()) return;
            try {
                // A short pause lets network threads make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** The texts that the screen shows. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown is false if this view or any parent is not visible, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) return texts;
        // Skips empty texts and views that getGlobalVisibleRect says have no part on screen.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Walks depth first in child order, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
