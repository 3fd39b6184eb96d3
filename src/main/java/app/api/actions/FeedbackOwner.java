package app.api.actions;

import android.app.Activity;

/**
 * The activity that shows the rating dialog; FeedbackSender thanks the user through it.
 */
public final class FeedbackOwner {
    /**
     * Kept so the thanks can be shown once the feedback answer arrives.
     */
    public final Activity activity;

    public FeedbackOwner(Activity activity) {
        this.activity = activity;
    }
}
