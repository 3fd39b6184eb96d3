/*
 * Click handler for a person row: on click it looks up the person at the stored position in the
 * device's associated list and passes it to the adapter's onPersonClick, doing nothing if no
 * callback is set.
 */
package app.ui.adapters;

import android.view.View;

import kotlin.jvm.functions.Function1;

public final class PersonClickListener implements android.view.View.OnClickListener {
    public final PeopleAdapter adapter;
    public final int position;

    public PersonClickListener(PeopleAdapter peopleAdapter, int position) {
        this.adapter = peopleAdapter;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        PeopleAdapter peopleAdapter = this.adapter;
        Function1 callback = peopleAdapter.onPersonClick;
        if (callback != null) {
            callback.invoke(peopleAdapter.device.getAssociatedPeople().get(this.position));
        }
    }
}
