package app.repo;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Merges the server's copy of the user into UserStore.user, then saves, and runs any sync that was
 * queued while this one was in flight.
 */
public final class UserSyncCallback implements Callback<LanguageSettings> {
    public final Function1 callback;

    @Override
    public void onResponse(Call<LanguageSettings> call, Response<LanguageSettings> response) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(response, "response");
        LanguageSettings body = response.body();
        if (body != null) {
            UserStore userStore = UserStore.INSTANCE;
            UserStore.user.setId(body.getId());
            for (MyMiDevice it : body.getDevices()) {
                String address = it.getAddress();
                // Every device the server returns must carry an address, or this throws.
                Intrinsics.checkNotNull(address);
                MyMiDevice findDeviceByAddress = userStore.findDeviceByAddress(address);
                if (findDeviceByAddress == null) {
                    UserStore.user.getDevices().add(it);
                } else if (!(it.getId() == null || it.getName() == null || it.getSex() == null)) {
                    findDeviceByAddress.setId(it.getId());
                }
            }
            for (MyMiDevice it2 : body.getAssociated_devices()) {
                Integer id = it2.getId();
                // A missing id is looked up as -1.
                MyMiDevice findAssociatedDevice = userStore.findAssociatedDevice(id != null ? id.intValue() : -1);
                if (findAssociatedDevice != null) {
                    if (it2.getLat() != null && it2.getLng() != null) {
                        // The timestamp is the local time of the merge, not a time sent by the
                        // server.
                        findAssociatedDevice.setDateTime(System.currentTimeMillis());
                        findAssociatedDevice.setLat(it2.getLat());
                        findAssociatedDevice.setLng(it2.getLng());
                        findAssociatedDevice.setLocality(it2.getLocality());
                    }
                } else {
                    UserStore.user.getAssociated_devices().add(it2);
                }
            }
            Function1 listener = this.callback;
            if (listener != null) {
                listener.invoke(Boolean.TRUE);
            }
            UserStore.INSTANCE.save();
        } else if (this.callback != null) {
            this.callback.invoke(Boolean.FALSE);
        }
        // Runs even when the body is null, so the in-flight flag is always released.
        UserStore userStore2 = UserStore.INSTANCE;
        UserStore.isSyncing = false;
        if (UserStore.pendingSync) {
            UserStore.pendingSync = false;
            userStore2.sync(null);
        }
    }

    @Override
    public void onFailure(Call<LanguageSettings> call, Throwable t) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(t, "t");
        UserStore userStore = UserStore.INSTANCE;
        UserStore.isSyncing = false;
        Function1 listener = this.callback;
        if (listener != null) {
            listener.invoke(Boolean.FALSE);
        }
        if (UserStore.pendingSync) {
            UserStore.pendingSync = false;
            userStore.sync(null);
        }
    }

    public UserSyncCallback(Function1 callback) {
        this.callback = callback;
    }
}
