/*
 * Tests sharing a cushion through MainActivity against the test server that ApiClient reaches. The
 * owner adds a named person to a device's people list, gets the invite code from the server drawn
 * as a QR image, and then removes the person with a long press, after which the server rejects the
 * code. The joining side hands decoded QR text straight to the scan screen's barcode callback,
 * read out of BarcodeView by reflection. The tests idle the main looper after clicks, and they
 * poll with waitUntil wherever the server answers asynchronously.
 */
package it.prilezo.mymi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.api.ApiClient;
import app.repo.LanguageSettings;
import app.repo.MyMiDevice;
import app.repo.UserStore;
import com.google.android.material.navigation.NavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import it.prilezo.mymi.activities.MainActivity;
import it.prilezo.mymi.fragments.AddPersonNameFragment;
import it.prilezo.mymi.fragments.GenerateQRCodeFragment;
import it.prilezo.mymi.fragments.NoConnectionFragment;
import it.prilezo.mymi.fragments.ScanQRCodeFragment;
import it.prilezo.mymi.fragments.SuccessScanQRCodeFragment;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sharing a cushion: invites with their QR codes from the owner's side, joining by a scanned code. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Set by startMain; every view helper reads the current fragment through it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantAll();
    }

    @After
    public void tearDown() {
        TestSupport.closeAll();
    }

    static MyMiDevice device(String address, String name, Character sex) {
        return new MyMiDevice(null, name, sex, address, null, null, false, false, null, null, null, null, null,
                new ArrayList<>(), false);
    }

    private void startMain() {
        main = TestSupport.startMain(TestSupport.startService()).get();
        // Waits for the first sync so that server ids are in place before the test uses them.
        TestSupport.waitUntil(() -> !UserStore.isSyncing);
    }

    private Fragment shown() {
        return ((NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment))
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private View view(int id) {
        return shown().requireView().findViewById(id);
    }

    private View row(int listId, int position) {
        // getChildAt counts laid-out children, not adapter positions, so it matches a position
        // only while the list is unscrolled.
        return ((RecyclerView) view(listId)).getChildAt(position);
    }

    /** From the device list: the device's details, its people list expanded, the invite row, the name typed. */
    private void invite(int position, String name) {
        row(R.id.recyclerView, position).findViewById(R.id.rowContainer).performClick();
        TestSupport.idle();
        view(R.id.associatedPeopleBox).performClick();
        TestSupport.idle();
        RecyclerView people = (RecyclerView) view(R.id.expandableBoxRecyclerView);
        // The last child of the people list is the invite row.
        people.getChildAt(people.getChildCount() - 1).performClick();
        TestSupport.idle();
        ((EditText) view(R.id.editText)).setText(name);
        view(R.id.continueButton).performClick();
        TestSupport.idle();
    }

    private static int associate(String code) throws Exception {
        // Returns the HTTP status of accepting the code on the server: the test expects 200 while
        // the person exists and 404 after the deletion.
        return ApiClient.service.associateInvite(code, "someone").execute().code();
    }

    @Test
    public void inviteShowsServerCodeAndLongPressDeletesIt() throws Exception {
        UserStore.user.getDevices().add(device("AA:BB:CC:DD:EE:01", "Anna", 'f'));
        UserStore.user.getDevices().add(device("AA:BB:CC:DD:EE:02", "Bo", null));
        UserStore.save();
        startMain();
        MyMiDevice anna = UserStore.user.getDevices().get(0);
        MyMiDevice bo = UserStore.user.getDevices().get(1);

        // A name of only spaces must set an error and add no one.
        invite(0, "  ");
        assertTrue(shown() instanceof AddPersonNameFragment);
        assertNotNull(((EditText) view(R.id.editText)).getError());
        assertTrue(anna.getAssociatedPeople().isEmpty());
        ((EditText) view(R.id.editText)).setText("Zia Rosa");
        view(R.id.continueButton).performClick();
        // The invite code comes back from the server asynchronously, so the test waits until the
        // new person holds one.
        TestSupport.waitUntil(() -> !anna.getAssociatedPeople().get(0).getInviteCode().isEmpty());
        assertTrue(shown() instanceof GenerateQRCodeFragment);
        View qr = view(R.id.qrCodeImageView);
        assertTrue(qr.isShown());
        assertNotNull(((BitmapDrawable) ((android.widget.ImageView) qr).getDrawable()).getBitmap());
        String code = anna.getAssociatedPeople().get(0).getInviteCode();
        assertEquals(200, associate(code));

        // Two back presses return to the details screen, with its people list still expanded.
        main.onBackPressed();
        main.onBackPressed();
        TestSupport.idle();
        View person = row(R.id.expandableBoxRecyclerView, 0);
        assertEquals("Zia Rosa", ((TextView) person.findViewById(R.id.nameTextView)).getText().toString());
        // A long press on a person opens a confirm dialog; button1 is the dialog's positive
        // button.
        person.performLongClick();
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        TestSupport.idle();
        assertTrue(anna.getAssociatedPeople().isEmpty());
        // the person's row, bound again as the invite row, has no delete action left
        View invite = row(R.id.expandableBoxRecyclerView, 0);
        assertEquals("Invite someone", ((TextView) invite.findViewById(R.id.nameTextView)).getText().toString());
        // The invite row offers no delete, so the latest dialog is still the one that was
        // dismissed.
        invite.performLongClick();
        TestSupport.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The deletion reaches the server asynchronously, so the test polls until the code is
        // refused.
        TestSupport.waitUntil(() -> {
            try {
                return associate(code) == 404;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Bo has no sex, so the server gave it no id: the app asks with -1 and is refused
        main.onBackPressed();
        TestSupport.idle();
        // The invite for the second device must end on NoConnectionFragment with no person added.
        invite(1, "Ugo");
        TestSupport.waitUntil(() -> shown() instanceof NoConnectionFragment);
        assertEquals(null, bo.getId());
        assertTrue(bo.getAssociatedPeople().isEmpty());
    }

    @Test
    public void scannedCodeJoinsDeviceUnknownCodeToasts() throws Exception {
        // A second user with two devices is sent to the server, giving an owner with server ids
        // and an invite code for its first device.
        LanguageSettings other = new LanguageSettings(null, null, null, false, new ArrayList<>(), new ArrayList<>(), null, null);
        other.getDevices().add(device("AA:BB:CC:DD:EE:09", "Luca", 'm'));
        other.getDevices().add(device("AA:BB:CC:DD:EE:10", "Sara", 'f'));
        LanguageSettings owner = ApiClient.service.updateUser(other, "").execute().body();
        String code = ApiClient.service.generateQRCode(owner.getDevices().get(0).getId(), owner.getId()).execute().body()
                .getInviteCode();
        startMain();
        BarcodeCallback callback = scanner();

        // An unknown code must show the no_internet_connection toast and join nothing.
        callback.barcodeResult(new BarcodeResult(new Result("NOPE2345", null, null, BarcodeFormat.QR_CODE), null));
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(UserStore.user.getAssociated_devices().isEmpty());

        // A valid code joins the owner's first device, with the same address and id, and the
        // subtitle names that device.
        callback.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        TestSupport.waitUntil(() -> shown() instanceof SuccessScanQRCodeFragment);
        MyMiDevice joined = UserStore.user.getAssociated_devices().get(0);
        assertEquals("AA:BB:CC:DD:EE:09", joined.getAddress());
        assertEquals(owner.getDevices().get(0).getId(), joined.getId());
        assertEquals(main.getString(R.string.well_done_subtitle, "Luca"), ((TextView) view(R.id.subtitle)).getText().toString());

        // the scan screen left before the server answers
        String second = ApiClient.service.generateQRCode(owner.getDevices().get(1).getId(), owner.getId()).execute().body()
                .getInviteCode();
        // Scans the second code and leaves the scan screen at once; the join must still be stored
        // and the success screen shown.
        scanner().barcodeResult(new BarcodeResult(new Result(second, null, null, BarcodeFormat.QR_CODE), null));
        main.onBackPressed();
        TestSupport.waitUntil(() -> UserStore.user.getAssociated_devices().size() == 2);
        assertTrue(shown() instanceof SuccessScanQRCodeFragment);
    }

    /** Opens the scan screen from the drawer; the callback that its camera view decodes into. */
    private BarcodeCallback scanner() throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.scan_qr_code_item, 0);
        TestSupport.idle();
        // BarcodeView keeps its callback in a private field named callback; reading it lets the
        // test feed decoded results without a camera, and getDeclaredField throws if no such field
        // exists.
        Field field = BarcodeView.class.getDeclaredField("callback");
        field.setAccessible(true);
        return (BarcodeCallback) field.get(((ScanQRCodeFragment) shown()).barcodeView.getBarcodeView());
    }
}
