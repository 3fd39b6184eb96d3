/*
 * Dialog button listener that starts the stored intent with startActivityForResult and the stored
 * request code, so the result is delivered back to that fragment.
 */
package app.ui.helpers;

import android.content.DialogInterface;
import android.content.Intent;

import it.prilezo.mymi.fragments.PermissionsFragment;

public final class StartActivityOnClick implements android.content.DialogInterface.OnClickListener {
    public final PermissionsFragment fragment;
    public final Intent intent;
    public final int requestCode;

    public StartActivityOnClick(PermissionsFragment permissionsFragment, Intent intent, int requestCode) {
        this.fragment = permissionsFragment;
        this.intent = intent;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.startActivityForResult(this.intent, this.requestCode);
    }
}
