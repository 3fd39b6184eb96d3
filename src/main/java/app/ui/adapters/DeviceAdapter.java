/*
 * Lists the user's own devices followed by the devices shared with them, flagging the shared ones
 * as guests. Each bound row shows a name, a circular photo or default child icon, a
 * connection/on-board status and a battery icon. The row and its edit icon get listeners carrying
 * the device. Guest rows hide battery and edit and show an "associated" label. The list is built
 * once from UserStore in the constructor and is not refreshed from it later.
 */
package app.ui.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableKt;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import app.image.BitmapUtilsKt;
import app.repo.MyMiDevice;
import app.repo.UserStore;

import it.prilezo.mymi.R;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    /**
     * Public callbacks that take a device; set from outside and null until then.
     */
    public Function1<? super MyMiDevice, Unit> onDeviceClick;
    public Function1<? super MyMiDevice, Unit> onDeviceEdit;
    public final Context context;
    /**
     * Owned devices first, then guest devices, in UserStore order; positions index into this list.
     */
    public List<MyMiDevice> devices;

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_device_adapter_row, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new DeviceViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.devices.size();
    }

    public DeviceAdapter(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.devices = new ArrayList();
        // Owned devices are added first, so guest rows always come after every owned row.
        this.devices.addAll(UserStore.user.getDevices());
        List<MyMiDevice> list = this.devices;
        Iterable<MyMiDevice> associatedDevices = UserStore.user.getAssociated_devices();
        // The temporary list is sized to the source's element count when it is a Collection, else
        // 10.
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(associatedDevices, 10));
        for (MyMiDevice myMiDevice : associatedDevices) {
            // The guest flag is what onBindViewHolder reads to hide battery and edit for these
            // rows.
            myMiDevice.setGuest(true);
            arrayList.add(myMiDevice);
        }
        list.addAll((List) arrayList);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        Integer batteryIcon;
        int childImage;
        Intrinsics.checkNotNullParameter(holder, "holder");
        MyMiDevice device = this.devices.get(position);
        String address = device.getAddress();
        // A device without an address throws here, before any view is touched.
        Intrinsics.checkNotNull(address);
        Intrinsics.checkNotNullParameter(address, "<set-?>");
        // Falls back to a generic "your child" label when the device has no name.
        holder.nameView.setText(device.getName() != null ? device.getName() : this.context.getString(R.string.your_child));
        holder.imageView.setImageResource(R.drawable.ic_icon);
        // Three cases: connected with baby present gives primary colour and "on board"; connected
        // without presence keeps gray with "not on board"; not connected stays gray "not
        // connected", even when presence is set.
        int onBoardColor = R.color.gray;
        int onBoardText = R.string.mymi_not_connected;
        if (device.getBabyPresence() && device.getConnected()) {
            onBoardColor = R.color.colorPrimary;
            onBoardText = R.string.on_board;
        } else if (device.getConnected()) {
            onBoardText = R.string.not_on_board;
        }
        Character sex = device.getSex();
        // Only a sex of 'f' picks the female icon; null or any other value gets the male one.
        if (sex != null && sex == 'f') {
            childImage = R.drawable.ic_female_red;
        } else {
            childImage = R.drawable.ic_male_red;
        }
        holder.onBoardView.setBackground(holder.onBoardView.getContext().getDrawable(onBoardColor));
        holder.onBoardView.setText(holder.onBoardView.getContext().getString(onBoardText));
        Resources res = this.context.getResources();
        Drawable drawable = res.getDrawable(childImage, null);
        Intrinsics.checkNotNullExpressionValue(drawable, "res.getDrawable(childImage, null)");
        // The child icon, rendered at its intrinsic size, is the fallback bitmap when no photo
        // loads.
        Bitmap bitmap = DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null);
        try {
            if (false) {
                throw (FileNotFoundException) null;
            }
            // A stored image URI replaces the fallback; a FileNotFoundException from loading keeps
            // the icon.
            if (device.getImageURI() != null) {
                Uri parse = Uri.parse(device.getImageURI());
                Intrinsics.checkNotNullExpressionValue(parse, "parse(this)");
                bitmap = BitmapUtilsKt.loadBitmap(parse, this.context);
            }
        } catch (FileNotFoundException e) {
        }
        // crop to a centred square
        Intrinsics.checkNotNullParameter(bitmap, "srcBmp");
        Bitmap squareBitmap = BitmapUtilsKt.cropToSquare(bitmap);
        RoundedBitmapDrawable bmp = RoundedBitmapDrawableFactory.create(res, squareBitmap);
        Intrinsics.checkNotNullExpressionValue(bmp, "RoundedBitmapDrawableFactory.create(res, src)");
        // Half the square's side as corner radius turns it into a circle; a 300×300 crop gets
        // radius 150.
        bmp.setCornerRadius(((float) Math.max(squareBitmap.getWidth(), squareBitmap.getHeight())) / 2.0f);
        holder.imageView.setImageDrawable(bmp);
        // The same listener class is built with 0 for the whole row and 1 for the edit icon; that
        // number and the target view are the only differences.
        holder.rowView.setOnClickListener(new unnamed.DeviceRowClickListener(0, this, device));
        // battery percentage mapped to an icon level from 1 to 5
        int battery = (int) Math.max(1.0f, (float) Math.rint(((float) (device.getBattery() != null ? device.getBattery().intValue() : 100)) / 20.0f));
        Map map = MapsKt.mapOf(new Pair(Integer.valueOf(1), Integer.valueOf(R.drawable.ic_battery1)), new Pair(Integer.valueOf(2), Integer.valueOf(R.drawable.ic_battery2)), new Pair(Integer.valueOf(3), Integer.valueOf(R.drawable.ic_battery3)), new Pair(Integer.valueOf(4), Integer.valueOf(R.drawable.ic_battery4)), new Pair(Integer.valueOf(5), Integer.valueOf(R.drawable.ic_battery5)));
        holder.editView.setOnClickListener(new unnamed.DeviceRowClickListener(1, this, device));
        ImageView imageView = holder.batteryView;
        // Worked cases: a null battery counts as 100, so 100/20 = 5 and ic_battery5; 47 gives
        // 2.35, so 2; 50 gives 2.5, which Math.rint rounds to the even 2; 0 or negatives are
        // raised to 1 by the max. From 110 upward the level is 6 or more, the map has no entry,
        // and the branch below falls back to ic_battery5.
        Integer num = (Integer) map.get(Integer.valueOf(battery));
        if (num != null) {
            batteryIcon = num;
        } else {
            batteryIcon = Integer.valueOf(R.drawable.ic_battery5);
        }
        imageView.setImageResource(batteryIcon.intValue());
        // Guest rows hide battery and edit and show "associated" in place of the status. Non-guest
        // rows show them again, since a recycled row may have been a guest row.
        if (device.getGuest()) {
            holder.batteryView.setVisibility(View.GONE);
            holder.editView.setVisibility(View.GONE);
            // Replaces the status text set earlier, but the status background colour chosen above
            // stays.
            holder.onBoardView.setText(R.string.associated);
        } else {
            // Visibility is reset explicitly because a recycled holder may still carry GONE from a
            // guest row.
            holder.batteryView.setVisibility(View.VISIBLE);
            holder.editView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the row's six views once at creation so every bind reuses them; each lookup is
     * null-checked, so a layout lacking any of these ids fails when the holder is created.
     */
    public static final class DeviceViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView nameView;
        public ImageView imageView;
        public ImageView batteryView;
        public AppCompatTextView onBoardView;
        public ImageView editView;
        public ConstraintLayout rowView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
            AppCompatTextView nameTextView = itemView.findViewById(R.id.nameTextView);
            Intrinsics.checkNotNullExpressionValue(nameTextView, "itemView.nameTextView");
            this.nameView = nameTextView;
            ImageView childImageView = itemView.findViewById(R.id.childImageView);
            Intrinsics.checkNotNullExpressionValue(childImageView, "itemView.childImageView");
            this.imageView = childImageView;
            ImageView batteryImageView = itemView.findViewById(R.id.batteryImageView);
            Intrinsics.checkNotNullExpressionValue(batteryImageView, "itemView.batteryImageView");
            this.batteryView = batteryImageView;
            AppCompatTextView onBoardTextView = itemView.findViewById(R.id.onBoardTextView);
            Intrinsics.checkNotNullExpressionValue(onBoardTextView, "itemView.onBoardTextView");
            this.onBoardView = onBoardTextView;
            ImageView editImageView = itemView.findViewById(R.id.editImageView);
            Intrinsics.checkNotNullExpressionValue(editImageView, "itemView.editImageView");
            this.editView = editImageView;
            ConstraintLayout constraintLayout = itemView.findViewById(R.id.rowContainer);
            Intrinsics.checkNotNullExpressionValue(constraintLayout, "itemView.rowContainer");
            this.rowView = constraintLayout;
        }
    }
}
