/*
 * One shared dialog button listener whose handler does nothing, used for "no" buttons; the dialog
 * still closes.
 */
package app.ui.adapters;

import android.content.DialogInterface;

public final class NoOpDialogListener implements android.content.DialogInterface.OnClickListener {
    public static final NoOpDialogListener INSTANCE = new NoOpDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
