package app.ui.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import com.google.android.gms.common.api.Status;

import e.x.c.j_2;

import it.prilezo.mymi.fragments.PermissionsFragment;

import java.util.Objects;

/**
 * Handles the location settings check and, where the system can resolve it, shows the resolution
 * dialog.
 */
public final class ResolutionResultListener<TResult> implements k.c.a.b.m.d<k.c.a.b.h.c> {
    public final PermissionsFragment fragment;

    public ResolutionResultListener(PermissionsFragment permissionsFragment) {
        this.fragment = permissionsFragment;
    }

    @Override
    public final void a(k.c.a.b.m.i_2<k.c.a.b.h.c> task) {
        j_2.e(task, "it");
        try {
            if (false) {
                throw (k.c.a.b.d.l.b_2) null;
            }
            task.i(k.c.a.b.d.l.b_2.class);
        } catch (k.c.a.b.d.l.b_2 exception) {
            Exception error = exception;
            // 6: resolution required, 8502: settings change unavailable
            int statusCode = exception.n.r;
            if (statusCode != 6) {
                // Code 8502 is not resolvable, so it is only logged.
                if (statusCode != 8502) {
                    return;
                }
            } else {
                try {
                    k.c.a.b.d.l.b_2 rae = (k.c.a.b.d.l.h_2) error;
                    Activity activity = this.fragment.w0();
                    Status status = rae.n;
                    // Without a resolution nothing is shown and nothing is logged.
                    if (!status.d()) {
                        return;
                    }
                    PendingIntent pendingIntent = status.t;
                    Objects.requireNonNull(pendingIntent, "null reference");
                    // Request code 100 must match the one handled in the activity's result
                    // callback.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 100, null, 0, 0, 0);
                    return;
                } catch (IntentSender.SendIntentException | ClassCastException sendEx) {
                    // A failed launch or a failed cast is logged in place of the original
                    // exception.
                    error = sendEx;
                }
            }
            k.c.b.l.i_2 crashlytics = k.c.b.l.i_2.a();
            j_2.d(crashlytics, "FirebaseCrashlytics.getInstance()");
            crashlytics.b(error);
        }
    }
}
