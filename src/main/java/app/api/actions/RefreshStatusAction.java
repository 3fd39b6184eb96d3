package app.api.actions;

import app.api.ApiClient;
import app.api.ApiService;
import app.repo.SilentCallbackD;
import app.repo.UserStore;

/**
 * Asks the server to refresh the current user's status, ignoring the result.
 */
public final class RefreshStatusAction implements k.b.a.d.a.c {
    public static final RefreshStatusAction INSTANCE = new RefreshStatusAction();

    @Override
    public final void a() {
        UserStore userStore = UserStore.INSTANCE;
        ApiClient apiClient = ApiClient.INSTANCE;
        ApiService service = ApiClient.service;
        String id = UserStore.user.getId();
        // A missing user id is sent as an empty string.
        service.refreshStatus(id == null ? "" : id).G(new SilentCallbackD());
    }
}
