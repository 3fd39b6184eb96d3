/*
 * Keeps the app's user as a static LanguageSettings plus a tutorial flag, stores both as JSON in
 * the default SharedPreferences, and pushes the user to the server. load() fills user and
 * tutorialDone from the USER and TUTORIAL_DONE keys, and save() writes them back. sync() saves and
 * then sends user through ApiClient.service; UserSyncCallback merges the reply into user, clears
 * isSyncing and runs any queued sync. appContext must be set before load, save or sync run. The
 * two lookup helpers scan user's device lists, and the merge in UserSyncCallback depends on them.
 */
package app.repo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.api.ApiClient;
import app.api.ApiService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UserStore {
    /**
     * Starts as an empty LanguageSettings holding two empty lists, so lookups work before load();
     * load() then replaces it and never leaves it null.
     */
    public static LanguageSettings user = new LanguageSettings(null, null, null, false, new ArrayList(), new ArrayList(), null, null);
    /**
     * This must be set before load, save or sync; while it is null, they only record a non-fatal
     * Crashlytics report and then carry on.
     */
    public static Context appContext;
    /**
     * A single Gson instance shared by load and save.
     */
    public static final Gson gson = new Gson();
    public static final UserStore INSTANCE;
    public static boolean tutorialDone;
    /**
     * Set when sync() is called during a running sync. UserSyncCallback clears it and starts one
     * more sync, so any number of such calls collapse into one follow-up.
     */
    public static boolean pendingSync;
    /**
     * True from the start of sync() until UserSyncCallback handles the response or failure.
     */
    public static boolean isSyncing;

    /**
     * Reads the stored user and tutorial flag; a JSON document that is malformed or has trailing
     * content throws a Gson exception.
     */
    public static final void load() {
        if (appContext == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            Intrinsics.checkNotNullExpressionValue(crashlytics, "FirebaseCrashlytics.getInstance()");
            crashlytics.recordException(new RuntimeException("Must call setContext before"));
        }
        // A missing USER key gives null json, which leads to a fresh default user further down.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        String json = sp.getString("USER", null);
        Gson localGson = gson;
        Class<LanguageSettings> clazz = LanguageSettings.class;
        Object obj = null;
        if (localGson == null) {
            throw null;
        } else if (json == null) {
            obj = null;
        } else {
            StringReader stringReader = new StringReader(json);
            JsonReader reader = new JsonReader(stringReader);
            // The reader's lenient setting is remembered, parsing runs leniently, and the finally
            // block restores the old setting.
            reader.setLenient(false);
            boolean lenient = reader.isLenient();
            reader.setLenient(true);
            // An EOF before the first token means an empty document, read as null
            boolean isEmpty = true;
            try {
                // Once peek succeeds, an EOF during the read means the JSON is truncated, and it
                // becomes a JsonSyntaxException instead of null.
                reader.peek();
                isEmpty = false;
                obj = localGson.getAdapter(TypeToken.get(LanguageSettings.class)).read(reader);
            } catch (EOFException eofException) {
                if (isEmpty) {
                    obj = null;
                } else {
                    throw new JsonSyntaxException(eofException);
                }
            } catch (IllegalStateException illegalStateException) {
                throw new JsonSyntaxException(illegalStateException);
            } catch (IOException ioException) {
                throw new JsonSyntaxException(ioException);
            } catch (AssertionError assertionError) {
                StringBuilder sb = new StringBuilder();
                sb.append("AssertionError (GSON 2.8.6): ");
                sb.append(assertionError.getMessage());
                AssertionError assertionError2 = new AssertionError(sb.toString());
                assertionError2.initCause(assertionError);
                throw assertionError2;
            } finally {
                reader.setLenient(lenient);
            }
            // After a value has been read, anything but END_DOCUMENT means trailing content, such
            // as two objects back to back, and fails with JsonIOException.
            if (obj != null) {
                try {
                    if (reader.peek() != JsonToken.END_DOCUMENT) {
                        throw new JsonIOException("JSON document was not fully consumed.");
                    }
                } catch (MalformedJsonException e) {
                    throw new JsonSyntaxException(e);
                } catch (IOException e2) {
                    throw new JsonIOException(e2);
                }
            }
        }
        // Primitive types are cast through their wrapper class
        Class<?> clazz2 = LanguageSettings.class;
        // The target is LanguageSettings, so none of the primitive branches match and wrapped ends
        // up as LanguageSettings.class.
        Class wrapped;
        if (clazz2 == Integer.TYPE) {
            wrapped = Integer.class;
        } else if (clazz2 == Float.TYPE) {
            wrapped = Float.class;
        } else if (clazz2 == Byte.TYPE) {
            wrapped = Byte.class;
        } else if (clazz2 == Double.TYPE) {
            wrapped = Double.class;
        } else if (clazz2 == Long.TYPE) {
            wrapped = Long.class;
        } else if (clazz2 == Character.TYPE) {
            wrapped = Character.class;
        } else if (clazz2 == Boolean.TYPE) {
            wrapped = Boolean.class;
        } else if (clazz2 == Short.TYPE) {
            wrapped = Short.class;
        } else {
            wrapped = clazz2 == Void.TYPE ? Void.class : clazz;
        }
        LanguageSettings loaded = (LanguageSettings) wrapped.cast(obj);
        // A null result (missing key, empty string or JSON null) is replaced by a fresh default
        // user, so user is never null after load.
        user = loaded == null ? new LanguageSettings(null, null, null, false, new ArrayList(), new ArrayList(), null, null) : loaded;
        // Defaults to false when the flag was never saved.
        tutorialDone = sp.getBoolean("TUTORIAL_DONE", false);
    }

    /**
     * Writes user as JSON under USER, together with tutorialDone, to the default preferences.
     */
    public static final void save() {
        if (appContext == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            Intrinsics.checkNotNullExpressionValue(crashlytics, "FirebaseCrashlytics.getInstance()");
            crashlytics.recordException(new RuntimeException("Must call setContext before"));
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        Intrinsics.checkNotNullExpressionValue(sp, "PreferenceManager.getDef\u2026haredPreferences(context)");
        SharedPreferences.Editor editor = sp.edit();
        Gson localGson = gson;
        LanguageSettings current = user;
        Objects.requireNonNull(localGson);
        String json;
        // A null user is stored as the JSON literal null, which load() turns back into a default
        // user.
        if (current == null) {
            StringWriter writer = new StringWriter();
            try {
                localGson.toJson(JsonNull.INSTANCE, localGson.newJsonWriter(writer));
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = writer.toString();
        } else {
            StringWriter writer = new StringWriter();
            try {
                localGson.toJson(current, LanguageSettings.class, localGson.newJsonWriter(writer));
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            json = writer.toString();
        }
        // Both keys go into a single edit; apply() updates memory at once and writes to disk in
        // the background.
        editor.putString("USER", json).putBoolean("TUTORIAL_DONE", tutorialDone).apply();
    }

    /**
     * Saves locally and then pushes the user to the server. The callback receives true when a
     * response body arrives and false otherwise; queued re-syncs pass null.
     */
    public static final void sync(Function1<? super Boolean, Unit> callback) {
        if (appContext == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            Intrinsics.checkNotNullExpressionValue(crashlytics, "FirebaseCrashlytics.getInstance()");
            crashlytics.recordException(new RuntimeException("Must call setContext before"));
        }
        // Only one request runs at a time. save() comes first so that local storage holds the
        // current state even if the request fails.
        if (!isSyncing) {
            isSyncing = true;
            save();
            ApiService apiService = ApiClient.service;
            String id = user.getId();
            // A user that has no server id yet is sent with an empty id string.
            if (id == null) {
                id = "";
            }
            apiService.updateUser(user, id).enqueue(new UserSyncCallback(callback));
            return;
        }
        // A sync is already running; run another one once it finishes
        pendingSync = true;
    }

    /**
     * Scans user's associated devices in order for the first whose id equals the argument. Devices
     * with a null id never match, and null is returned when nothing matches.
     */
    public static final MyMiDevice findAssociatedDevice(int id) {
        MyMiDevice device;
        Iterator<MyMiDevice> it = UserStore.user.getAssociated_devices().iterator();
        while (true) {
            if (!it.hasNext()) {
                device = null;
                break;
            }
            device = it.next();
            Integer deviceId = device.getId();
            if (deviceId != null && deviceId.intValue() == id) {
                break;
            }
        }
        return device;
    }

    /**
     * Scans user's devices in order for the first whose address matches and returns null if none
     * does; address must be non-null.
     */
    public static final MyMiDevice findDeviceByAddress(String address) {
        MyMiDevice device;
        Intrinsics.checkNotNullParameter(address, "address");
        Iterator<MyMiDevice> it = UserStore.user.getDevices().iterator();
        while (true) {
            if (!it.hasNext()) {
                device = null;
                break;
            }
            device = it.next();
            String deviceAddress = device.getAddress();
            // Addresses are compared without their ':' separators
            if (Intrinsics.areEqual(deviceAddress != null ? StringsKt.replace(deviceAddress, ":", "", false) : null, StringsKt.replace(address, ":", "", false))) {
                break;
            }
        }
        return device;
    }

    static {
        // INSTANCE is created once when the class loads; all state and methods here are static.
        INSTANCE = new UserStore();
    }
}
