/*
 * Exercises UserStore against the ApiServer that TestSupport runs in-process. It covers how a sync
 * merges the server's answer into the stored user, how a second sync request waits for a running
 * one, and how a failed request ends. It also covers how load handles empty, "null" and cut-off
 * JSON, and how a device is found by address. Every test starts from TestSupport.reset, so the
 * user is empty and the syncing flags are off, and every test ends with TestSupport.closeAll. Sync
 * answers come back off the main thread, so the tests poll with TestSupport.waitUntil, which runs
 * the main looper between checks, before they assert.
 */
package it.prilezo.mymi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;
import app.api.ApiClient;
import app.api.ApiService;
import app.repo.LanguageSettings;
import app.repo.MyMiDevice;
import app.repo.MyMiLocation;
import app.repo.UserStore;
import app.repo.UserSyncCallback;
import com.google.gson.JsonSyntaxException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The stored and synced user: UserStore's load, lookup and sync with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Holds one entry per sync callback, in the order the callbacks fire. JUnit builds a new test
     * instance for each test method, so the list starts empty every time.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.closeAll();
    }

    /**
     * Starts a UserStore sync whose callback records its success flag. The callback's type has a
     * return value, so the lambda returns null.
     */
    private void sync() {
        UserStore.sync(ok -> {
            results.add(ok);
            return null;
        });
    }

    @Test
    public void syncMergesServerUser() throws Exception {
        MyMiDevice named = SharingTest.device("AA:00:00:00:00:01", "Anna", 'f');
        // The ApiServer numbers only devices whose address, name and sex are all set, so this
        // nameless device is expected to keep a null id.
        MyMiDevice unnamed = SharingTest.device("AA:00:00:00:00:02", null, 'm');
        MyMiDevice removed = SharingTest.device("AA:00:00:00:00:03", "Bo", 'm');
        UserStore.user.getDevices().addAll(List.of(named, unnamed, removed));
        // Not awaited: the device list is changed below while this request is in flight.
        sync();
        // removed on the phone while the server has it: the server's copy comes back
        UserStore.user.getDevices().remove(removed);
        TestSupport.waitUntil(() -> !UserStore.isSyncing);
        // Exactly one callback ran, and it reported success.
        assertEquals(List.of(true), results);
        String id = UserStore.user.getId();
        assertNotNull(id);
        assertNotNull(named.getId());
        assertNull(unnamed.getId());
        MyMiDevice back = UserStore.findDeviceByAddress("AA:00:00:00:00:03");
        assertEquals("Bo", back.getName());
        assertNotNull(back.getId());

        // another user's device, joined through an invite, with a location set by its owner
        LanguageSettings other = new LanguageSettings(null, null, null, false, new ArrayList<>(), new ArrayList<>(), null, null);
        // A second user, registered straight through ApiService without UserStore, owns this
        // device. Only the owner may create invites for it or set its location.
        other.getDevices().add(SharingTest.device("BB:00:00:00:00:01", "Luca", 'm'));
        ApiService api = ApiClient.service;
        LanguageSettings owner = api.updateUser(other, "").execute().body();
        int shared = owner.getDevices().get(0).getId();
        // The invite code is associated with this user's id, so from now on the server adds the
        // device to this user's associated_devices in each sync answer.
        api.associateInvite(api.generateQRCode(shared, owner.getId()).execute().body().getInviteCode(), id).execute();
        // The location carries a dateTime of 1000, while the merged copy below is expected to hold
        // a time taken at the merge instead.
        api.updateDeviceLocation(shared, new MyMiLocation(1000L, 45.5, 9.2, "Milano"), owner.getId()).execute();
        // the phone's own copy of the joined device, with its photo, and one the server does not hold
        MyMiDevice local = SharingTest.device("BB:00:00:00:00:01", "Luca", 'm');
        // This copy has the same id as the server's device, so the merge should match this object
        // rather than add a new entry.
        local.setId(shared);
        local.setImageURI("content://it.prilezo.mymi.fileprovider/files/luca");
        UserStore.user.getAssociated_devices().add(local);
        // The server does not know this associated device; it should survive the merge.
        UserStore.user.getAssociated_devices().add(SharingTest.device("CC:00:00:00:00:01", "Kept", 'f'));
        long before = System.currentTimeMillis();
        sync();
        // Waits for the second callback, since the first one's result is already in the list.
        TestSupport.waitUntil(() -> results.size() == 2);
        assertEquals(id, UserStore.user.getId());
        // The three devices are named, unnamed and the restored one, with no extra copies.
        assertEquals(3, UserStore.user.getDevices().size());
        assertEquals(2, UserStore.user.getAssociated_devices().size());
        MyMiDevice joined = UserStore.user.getAssociated_devices().get(0);
        // The server drops associated_devices from what it stores, so the photo URI exists only on
        // the phone. Keeping the same object is what lets the URI survive while the location
        // fields are filled in.
        assertSame(local, joined);
        assertEquals("content://it.prilezo.mymi.fileprovider/files/luca", joined.getImageURI());
        assertEquals(45.5, joined.getLat(), 0);
        assertEquals("Milano", joined.getLocality());
        assertTrue(joined.getDateTime() >= before); // the time of the merge, as UserSyncCallback stamps it
    }

    @Test
    public void syncAskedWhileOneRunsRunsAfterIt() {
        sync();
        UserStore.user.setEmail("late@example.com");
        // A null callback is accepted. With a sync still running, this call only sets pendingSync.
        UserStore.sync(null);
        assertTrue(UserStore.pendingSync);
        TestSupport.waitUntil(() -> !UserStore.isSyncing && !UserStore.pendingSync);
        // Only the first sync had a callback, so there is one result even though two syncs ran.
        assertEquals(List.of(true), results);
        // the queued sync carried the id the first one got, so it updated the same user
        assertEquals("late@example.com", TestSupport.SERVER.getUser(UserStore.user.getId()).get("email").getAsString());
    }

    @Test
    public void failedSyncReportsFalseAndEnds() throws Exception {
        int port;
        // Binding port 0 takes a free port. Closing the socket right away leaves nothing
        // listening, so the request below fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        ApiService down = new Retrofit.Builder().baseUrl("http://127.0.0.1:" + port + "/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
        // The callback is used here without UserStore.sync, so the flag is raised by hand; the
        // test checks that the failure path lowers it.
        UserStore.isSyncing = true;
        down.updateUser(UserStore.user, "").enqueue(new UserSyncCallback(ok -> {
            results.add((Boolean) ok);
            return null;
        }));
        TestSupport.waitUntil(() -> !results.isEmpty());
        assertEquals(List.of(false), results);
        assertFalse(UserStore.isSyncing);
    }

    /**
     * Writes the raw JSON under the USER key of the default preferences. commit writes
     * synchronously, so load sees the value at once.
     */
    private static void stored(String json) {
        PreferenceManager.getDefaultSharedPreferences(UserStore.appContext).edit().putString("USER", json).commit();
    }

    @Test
    public void loadOnEmptyNullAndTruncatedData() {
        for (String json : new String[] {"", "null"}) {
            // The user is cleared first, so the empty user checked below must come from load.
            UserStore.user = null;
            stored(json);
            UserStore.load();
            assertNull(UserStore.user.getId());
            assertTrue(UserStore.user.getDevices().isEmpty());
            assertTrue(UserStore.user.getAssociated_devices().isEmpty());
        }
        stored("{\"id\":\"u1\",\"devices\":[");
        // A cut-off JSON array is not swallowed: the Gson error reaches the caller.
        assertThrows(JsonSyntaxException.class, UserStore::load);
    }

    @Test
    public void findDeviceByAddressIgnoresColons() {
        // This device is listed first with a null address, so the search must pass over it without
        // failing.
        MyMiDevice none = SharingTest.device(null, "None", 'm');
        MyMiDevice colons = SharingTest.device("AA:BB:CC:DD:EE:FF", "A", 'm');
        MyMiDevice plain = SharingTest.device("112233445566", "B", 'f');
        UserStore.user.getDevices().addAll(List.of(none, colons, plain));
        assertSame(colons, UserStore.findDeviceByAddress("AABBCCDDEEFF"));
        assertSame(plain, UserStore.findDeviceByAddress("11:22:33:44:55:66"));
        // An empty address matches none of the three devices.
        assertNull(UserStore.findDeviceByAddress(""));
        assertNull(UserStore.findDeviceByAddress("00:00:00:00:00:00"));
    }
}
