/*
 * Handles the result of a location settings check. A successful task returns with no action. If
 * the failure needs resolution, it launches the resolution's intent sender from the fragment's
 * activity for result with request code 100, and returns if no resolution is attached. Launch
 * failures, failed casts and SETTINGS_CHANGE_UNAVAILABLE are recorded to Crashlytics; all other
 * status codes are dropped.
 */
package app.ui.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import it.prilezo.mymi.fragments.PermissionsFragment;

import kotlin.jvm.internal.Intrinsics;

public final class ResolutionResultListener implements OnCompleteListener<LocationSettingsResponse> {
    public final PermissionsFragment fragment;

    public ResolutionResultListener(PermissionsFragment permissionsFragment) {
        this.fragment = permissionsFragment;
    }

    @Override
    public final void onComplete(Task<LocationSettingsResponse> task) {
        Intrinsics.checkNotNullParameter(task, "it");
        try {
            // getResult rethrows the task's failure when it is an ApiException, which routes it to
            // the catch below.
            task.getResult(ApiException.class);
        } catch (ApiException exception) {
            Exception error = exception;
            int statusCode = exception.getStatusCode();
            if (statusCode != LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                // A settings change that is unavailable cannot be resolved, so it is only logged.
                if (statusCode != LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE) {
                    return;
                }
            } else {
                try {
                    ResolvableApiException rae = (ResolvableApiException) error;
                    // requireActivity throws IllegalStateException if the fragment is not
                    // attached.
                    Activity activity = this.fragment.requireActivity();
                    PendingIntent pendingIntent = rae.getResolution();
                    if (pendingIntent == null) {
                        return;
                    }
                    // No fill-in intent and zero flags and masks; the outcome comes back with
                    // request code 100.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 100, null, 0, 0, 0);
                    return;
                } catch (IntentSender.SendIntentException | ClassCastException sendEx) {
                    // The launch or cast error replaces the original, so it is what gets recorded
                    // below.
                    error = sendEx;
                }
            }
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            Intrinsics.checkNotNullExpressionValue(crashlytics, "FirebaseCrashlytics.getInstance()");
            crashlytics.recordException(error);
        }
    }
}
