/*
 * Finishes a UserStore.sync() request. On a response with a body it merges the server's user into
 * UserStore.user, reports true and saves; on a missing body or a failure it reports false. In
 * every case it clears UserStore.isSyncing, and if another sync was queued meanwhile it starts
 * that sync with no callback.
 */
package app.repo;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class UserSyncCallback implements Callback<LanguageSettings> {
    /**
     * Receives the outcome and may be null, as it is for queued re-syncs.
     */
    public final Function1 callback;

    @Override
    public void onResponse(Call<LanguageSettings> call, Response<LanguageSettings> response) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(response, "response");
        // Retrofit gives a null body for non-2xx responses, so those count as a failed sync.
        LanguageSettings body = response.body();
        if (body != null) {
            UserStore.user.setId(body.getId());
            for (MyMiDevice device : body.getDevices()) {
                String address = device.getAddress();
                // A server device with a null address makes this throw, and the rest of the merge
                // is skipped.
                Intrinsics.checkNotNull(address);
                MyMiDevice localDevice = UserStore.findDeviceByAddress(address);
                if (localDevice == null) {
                    UserStore.user.getDevices().add(device);
                } else if (!(device.getId() == null || device.getName() == null || device.getSex() == null)) {
                    localDevice.setId(device.getId());
                }
            }
            for (MyMiDevice associatedDevice : body.getAssociated_devices()) {
                Integer id = associatedDevice.getId();
                // A null server id becomes -1, which matches only a local associated device whose
                // id is -1.
                MyMiDevice localAssociatedDevice = UserStore.findAssociatedDevice(id != null ? id : -1);
                if (localAssociatedDevice != null) {
                    // The position is updated only when both coordinates are present, and dateTime
                    // records the local receipt time, not a server value.
                    if (associatedDevice.getLat() != null && associatedDevice.getLng() != null) {
                        localAssociatedDevice.setDateTime(System.currentTimeMillis());
                        localAssociatedDevice.setLat(associatedDevice.getLat());
                        localAssociatedDevice.setLng(associatedDevice.getLng());
                        localAssociatedDevice.setLocality(associatedDevice.getLocality());
                    }
                } else {
                    UserStore.user.getAssociated_devices().add(associatedDevice);
                }
            }
            Function1 listener = this.callback;
            if (listener != null) {
                // The listener runs before save() and while isSyncing is still true, so any sync()
                // it calls gets queued.
                listener.invoke(Boolean.TRUE);
            }
            UserStore.save();
        } else if (this.callback != null) {
            this.callback.invoke(Boolean.FALSE);
        }
        UserStore.isSyncing = false;
        if (UserStore.pendingSync) {
            UserStore.pendingSync = false;
            UserStore.sync(null);
        }
    }

    @Override
    public void onFailure(Call<LanguageSettings> call, Throwable t) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(t, "t");
        // Here isSyncing is cleared before the listener runs, so a sync() it calls starts
        // immediately.
        UserStore.isSyncing = false;
        Function1 listener = this.callback;
        if (listener != null) {
            listener.invoke(Boolean.FALSE);
        }
        if (UserStore.pendingSync) {
            UserStore.pendingSync = false;
            UserStore.sync(null);
        }
    }

    public UserSyncCallback(Function1 callback) {
        this.callback = callback;
    }
}
