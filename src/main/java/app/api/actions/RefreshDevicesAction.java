/*
 * Queues a refreshDevices request for the stored user through the shared ApiService and hands it a
 * SilentCallback.
 */
package app.api.actions;

import app.api.ApiClient;
import app.api.ApiService;
import app.repo.SilentCallback;
import app.repo.UserStore;

public final class RefreshDevicesAction {
    public static final RefreshDevicesAction INSTANCE = new RefreshDevicesAction();

    public final void run() {
        ApiService service = ApiClient.service;
        String id = UserStore.user.getId();
        // A missing user id is sent as an empty string, not null.
        service.refreshDevices(id == null ? "" : id).enqueue(new SilentCallback());
    }
}
