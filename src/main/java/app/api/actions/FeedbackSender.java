package app.api.actions;

import android.app.Activity;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.ApiService;
import app.repo.SilentCallbackE;
import app.repo.UserStore;

import e.x.c.j_2;

import it.prilezo.mymi.R;

/**
 * Sends the entered feedback text to the server and thanks the user.
 */
public final class FeedbackSender implements k.b.a.d.a.a_2 {
    public final FeedbackOwner owner;

    public FeedbackSender(FeedbackOwner feedbackOwner) {
        this.owner = feedbackOwner;
    }

    @Override
    public final void a(String feedback) {
        UserStore userStore = UserStore.INSTANCE;
        j_2.d(feedback, "feedback");
        j_2.e(feedback, "feedback");
        ApiClient apiClient = ApiClient.INSTANCE;
        j_2.e(feedback, "feedback");
        ApiService service = ApiClient.service;
        String id = UserStore.user.getId();
        // A missing user id is sent as an empty string, and the result is ignored.
        service.sendFeedback(feedback, 1, id == null ? "" : id).G(new SilentCallbackE());
        Activity it = this.owner.activity;
        // The thank-you toast appears at once, whether or not the send succeeds.
        Toast.makeText(it, it.getString(R.string.thanks_for_feedback), Toast.LENGTH_LONG).show();
    }
}
