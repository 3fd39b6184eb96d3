/*
 * Robolectric tests that open a saved cushion's details screen from the main list and check what
 * it shows and how delete and photo picking behave. Helpers from ScreensTest start MainActivity
 * with the given devices and read rows, views and the shown fragment. Each test begins from a
 * reset store with all permissions granted, and ends once syncing has finished.
 */
package it.prilezo.mymi;

import static it.prilezo.mymi.ScreensTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import app.repo.Invite;
import app.repo.MyMiDevice;
import app.repo.UserStore;
import it.prilezo.mymi.activities.MainActivity;
import it.prilezo.mymi.fragments.DetailsFragment;
import it.prilezo.mymi.fragments.MainFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The details of a cushion: status, battery, location, people, delete and photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailsTest {
    private static final String A1 = "00:11:22:33:44:01", A2 = "00:11:22:33:44:02";

    @Before
    public void setUp() {
        ScreensTest.service = null;
        TestSupport.reset();
        TestSupport.grantAll();
    }

    @After
    public void tearDown() {
        // Waiting for the store's sync to finish keeps a background save from running into the
        // next test.
        TestSupport.waitUntil(() -> !UserStore.isSyncing);
        TestSupport.closeAll();
    }

    static View open(MainActivity main, int position) {
        // Clicking a row navigates to the details of the device at that position; the returned
        // view belongs to the details fragment.
        row(main, position).performClick();
        TestSupport.idle();
        assertTrue(shown(main) instanceof DetailsFragment);
        return shown(main).requireView();
    }

    static void animate(View box) {
        box.performClick();
        // Advancing the main looper by a second lets the expand or collapse animation finish
        // before visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Picks the file from the gallery, as the photo button offers; waits for the overlay to go. */
    static void pick(MainActivity main, View view, File file) {
        // The authority comes from the file_provider string resource, so the URI is one the
        // FileProvider can serve.
        Uri uri = FileProvider.getUriForFile(main, main.getString(R.string.file_provider), file);
        view.findViewById(R.id.addPhotoFAB).performClick();
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestSupport.idle();
        // The activity started from the chosen list entry gets a RESULT_OK answer carrying the
        // file's URI, as a gallery would return it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        View progress = view.findViewById(R.id.progressBarContainer);
        // The progress overlay must show at once, and the helper then waits until it is gone,
        // whether the save worked or not.
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.waitUntil(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void detailsShowDeviceAndDeleteOnlyWhenNotOnBoard() throws Exception {
        long time = 1_750_000_000_000L;
        MyMiDevice anna = dev("Anna", 'f', A1, 40, true, true);
        anna.setLat(45.46);
        anna.setLng(9.19);
        anna.setDateTime(time);
        // The padded locality checks that the screen trims it.
        anna.setLocality(" Milano ");
        anna.getAssociatedPeople().add(new Invite("ABCD2345", "Nonna"));
        MainActivity main = start(anna, dev("Bruno", 'm', A2, null, false, true));

        View view = open(main, 0);
        assertEquals("On board", text(view, R.id.onBoardTextView));
        assertEquals(R.drawable.ic_battery2, image(view, R.id.batteryImageView));
        assertEquals("Milano", text(view, R.id.cityName));
        assertEquals(new SimpleDateFormat("EEEE dd MMMM yyyy\nHH:mm:ss", Locale.getDefault()).format(new Date(time)),
                text(view, R.id.dateTime));
        View people = view.findViewById(R.id.expandableBoxRecyclerView);
        // The people list starts collapsed, and each tap on its box toggles it.
        assertEquals(View.GONE, people.getVisibility());
        animate(view.findViewById(R.id.associatedPeopleBox));
        assertEquals(View.VISIBLE, people.getVisibility());
        animate(view.findViewById(R.id.associatedPeopleBox));
        assertEquals(View.GONE, people.getVisibility());

        // Deleting a device that is on board only shows a warning naming it, and the details
        // screen stays open.
        shadowOf(main).clickMenuItem(R.id.deleteMyMi);
        TestSupport.idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.cant_delete_while_on_board, "Anna"), text(warning.getWindow().getDecorView(), android.R.id.message));
        warning.dismiss();
        assertTrue(shown(main) instanceof DetailsFragment);
        nav(main).popBackStack();
        TestSupport.idle();

        view = open(main, 1);
        assertEquals("Not on board", text(view, R.id.onBoardTextView));
        // With no stored position, the map and the last-location text both stay hidden.
        assertEquals(View.GONE, view.findViewById(R.id.mapView).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.lastLocationText).getVisibility());

        File picked = new File(main.getFilesDir(), "picked.png");
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File broken = new File(main.getFilesDir(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        // A file whose bytes are not an image is refused with a toast and leaves the device
        // without a photo.
        pick(main, view, broken);
        assertEquals(main.getString(R.string.photo_not_saved), ShadowToast.getTextOfLatestToast());
        assertNull(UserStore.findDeviceByAddress(A2).getImageURI());
        pick(main, view, picked);
        assertTrue(UserStore.findDeviceByAddress(A2).getImageURI().startsWith("content://it.prilezo.mymi.fileprovider/"));
        Bitmap shown = ((RoundedBitmapDrawable) ((ImageView) view.findViewById(R.id.childImageView)).getDrawable()).getBitmap();
        // The 40 by 20 picture is shown as a 20 by 20 bitmap, a square the size of its shorter
        // side.
        assertEquals(20, shown.getWidth());
        assertEquals(20, shown.getHeight());

        shadowOf(main).clickMenuItem(R.id.deleteMyMi);
        TestSupport.idle();
        // button1 is the dialog's positive button. Confirming removes the device from the store
        // and returns to the list, with the first device still in row 0.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        TestSupport.idle();
        assertNull(UserStore.findDeviceByAddress(A2));
        assertTrue(shown(main) instanceof MainFragment);
        assertEquals("Anna", text(row(main, 0), R.id.nameTextView));
    }
}
