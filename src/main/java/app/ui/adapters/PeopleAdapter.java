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

import e.s;
import e.x.b.l_2;
import e.x.c.j_2;

import it.prilezo.mymi.R;

/**
 * Lists the people associated with a device and adds a trailing "invite someone" row.
 */
public final class PeopleAdapter extends RecyclerView.d<PeopleAdapter.PersonViewHolder> {
    public l_2<? super Invite, s> onPersonClick;
    public final Context context;
    public final MyMiDevice device;

    @Override
    public PersonViewHolder e(ViewGroup parent, int viewType) {
        j_2.e(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_details_row, parent, false);
        j_2.d(view, "view");
        return new PersonViewHolder(view);
    }

    public PeopleAdapter(Context context, MyMiDevice device) {
        j_2.e(context, "context");
        j_2.e(device, "device");
        this.context = context;
        this.device = device;
    }

    @Override
    public int a() {
        // An extra row is counted for the invite entry, so an empty list still shows one row.
        return this.device.getAssociatedPeople().size() + 1;
    }

    @Override
    public void d(PersonViewHolder holder, int position) {
        j_2.e(holder, "holder");
        // The last position is the invite row, which opens the invite flow through the callback
        // with a null person.
        if (position == this.device.getAssociatedPeople().size()) {
            holder.nameView.setText(holder.nameView.getContext().getString(R.string.invite_someone));
            holder.rootView.setOnClickListener(new InviteClickListener(this));
            holder.rootView.setBackground(this.context.getDrawable(R.drawable.clickable_rounded_rectangle));
            holder.imageView.setVisibility(View.VISIBLE);
            return;
        }
        String personName = ((Invite) this.device.getAssociatedPeople().get(position)).getPersonName();
        if (personName == null) {
            personName = this.context.getString(R.string.unknown);
            j_2.d(personName, "context.getString(R.string.unknown)");
        }
        holder.nameView.setText(e.b0.g.a(personName));
        // This click listener is replaced two lines below.
        holder.rootView.setOnClickListener(NoOpClickListener.INSTANCE);
        holder.rootView.setBackground(null);
        holder.imageView.setVisibility(View.GONE);
        // Handlers capture the position at binding, so they rely on the list being rebound after
        // it changes.
        holder.rootView.setOnLongClickListener(new DeleteLongClickListener(this, position));
        holder.rootView.setOnClickListener(new PersonClickListener(this, position));
    }

    public static final class PersonViewHolder extends RecyclerView.z {
        public View rootView;
        public TextView nameView;
        public ImageView imageView;

        public PersonViewHolder(View view) {
            super(view);
            j_2.e(view, "view");
            // The root view is taken from view.getRootView(), not from the row itself.
            View view2 = view.getRootView();
            j_2.d(view2, "view.rootView");
            this.rootView = view2;
            AppCompatTextView appCompatTextView = view.findViewById(R.id.nameTextView);
            j_2.d(appCompatTextView, "view.nameTextView");
            this.nameView = appCompatTextView;
            ImageView imageView = view.findViewById(R.id.imageView);
            j_2.d(imageView, "view.imageView");
            this.imageView = imageView;
        }
    }
}
