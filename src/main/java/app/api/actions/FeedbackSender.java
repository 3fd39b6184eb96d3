/*
 * Sends the given feedback text to the API with the constant 1 and the stored user id, then shows
 * a long thank-you toast on the owner's activity.
 */
package app.api.actions;

import android.app.Activity;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.ApiService;
import app.repo.SilentCallback;
import app.repo.UserStore;

import kotlin.jvm.internal.Intrinsics;

import it.prilezo.mymi.R;

public final class FeedbackSender {
    public final FeedbackOwner owner;

    public FeedbackSender(FeedbackOwner feedbackOwner) {
        this.owner = feedbackOwner;
    }

    public final void send(String feedback) {
        Intrinsics.checkNotNullParameter(feedback, "feedback");
        ApiService service = ApiClient.service;
        String id = UserStore.user.getId();
        // The toast follows the enqueue straight away, so it shows whatever the request's outcome.
        service.sendFeedback(feedback, 1, id == null ? "" : id).enqueue(new SilentCallback());
        // owner.activity must be non-null here, or getString throws.
        Activity it = this.owner.activity;
        Toast.makeText(it, it.getString(R.string.thanks_for_feedback), Toast.LENGTH_LONG).show();
    }
}
