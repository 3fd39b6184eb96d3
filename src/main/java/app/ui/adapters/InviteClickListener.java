/*
 * Click handler for the trailing "invite someone" row: it passes null to the adapter's
 * onPersonClick, marking the invite row rather than a person, and does nothing when no callback is
 * set.
 */
package app.ui.adapters;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class InviteClickListener implements android.view.View.OnClickListener {
    public final PeopleAdapter adapter;

    public InviteClickListener(PeopleAdapter peopleAdapter) {
        this.adapter = peopleAdapter;
    }

    @Override
    public final void onClick(View view) {
        Function1 callback = this.adapter.onPersonClick;
        if (callback != null) {
            callback.invoke(null);
        }
    }
}
