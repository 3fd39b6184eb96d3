/*
 * Shows one row per person associated with a device, plus a final "invite someone" row. Person
 * rows show the trimmed name or "unknown" and get a click listener and a long-click delete
 * listener, both carrying their position. The invite row gets a clickable rounded background, a
 * visible image and an InviteClickListener. Every bind resets the listeners, background and image
 * visibility, because holders are recycled between the two kinds of row.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.repo.Invite;
import app.repo.MyMiDevice;

import it.prilezo.mymi.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.PersonViewHolder> {
    public Function1<? super Invite, Unit> onPersonClick;
    public final Context context;
    /**
     * Its associated-people list is read on every bind and is edited in place by
     * DeleteLongClickListener.
     */
    public final MyMiDevice device;

    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_details_row, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new PersonViewHolder(view);
    }

    public PeopleAdapter(Context context, MyMiDevice device) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(device, "device");
        this.context = context;
        this.device = device;
    }

    @Override
    public int getItemCount() {
        // One extra row for the invite entry; with 3 people there are 4 rows and position 3 is the
        // invite row.
        return this.device.getAssociatedPeople().size() + 1;
    }

    @Override
    public void onBindViewHolder(PersonViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // The invite row's position equals the list size, just past the last person.
        if (position == this.device.getAssociatedPeople().size()) {
            holder.nameView.setText(holder.nameView.getContext().getString(R.string.invite_someone));
            holder.rootView.setOnClickListener(new InviteClickListener(this));
            // Clears any delete listener left from a recycled person row.
            holder.rootView.setOnLongClickListener(null);
            holder.rootView.setBackground(this.context.getDrawable(R.drawable.clickable_rounded_rectangle));
            holder.imageView.setVisibility(View.VISIBLE);
            return;
        }
        String personName = this.device.getAssociatedPeople().get(position).getPersonName();
        if (personName == null) {
            personName = this.context.getString(R.string.unknown);
            Intrinsics.checkNotNullExpressionValue(personName, "context.getString(R.string.unknown)");
        }
        // Trimming strips leading and trailing whitespace from stored names before display.
        holder.nameView.setText(StringsKt.trim((CharSequence) personName).toString());
        holder.rootView.setOnClickListener(NoOpClickListener.INSTANCE);
        holder.rootView.setBackground(null);
        holder.imageView.setVisibility(View.GONE);
        // Listeners capture this position, which stays current because a deletion calls
        // notifyDataSetChanged and every row is rebound.
        holder.rootView.setOnLongClickListener(new DeleteLongClickListener(this, position));
        holder.rootView.setOnClickListener(new PersonClickListener(this, position));
    }

    public static final class PersonViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public TextView nameView;
        public ImageView imageView;

        public PersonViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            // The view is inflated without attaching to its parent, so getRootView here returns
            // the row view itself.
            View view2 = view.getRootView();
            Intrinsics.checkNotNullExpressionValue(view2, "view.rootView");
            this.rootView = view2;
            AppCompatTextView appCompatTextView = view.findViewById(R.id.nameTextView);
            Intrinsics.checkNotNullExpressionValue(appCompatTextView, "view.nameTextView");
            this.nameView = appCompatTextView;
            ImageView imageView = view.findViewById(R.id.imageView);
            Intrinsics.checkNotNullExpressionValue(imageView, "view.imageView");
            this.imageView = imageView;
        }
    }
}
