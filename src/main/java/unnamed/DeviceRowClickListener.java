package unnamed;

import android.view.View;

import app.repo.MyMiDevice;
import app.ui.adapters.DeviceAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Click on a device row (mode 0) or on its edit icon (mode 1): hands the device to the adapter's
 * matching callback, when one is set.
 */
public final class DeviceRowClickListener implements View.OnClickListener {
    public final int mode;
    public final DeviceAdapter adapter;
    public final MyMiDevice device;

    public DeviceRowClickListener(int mode, DeviceAdapter adapter, MyMiDevice device) {
        this.mode = mode;
        this.adapter = adapter;
        this.device = device;
    }

    @Override
    public final void onClick(View view) {
        // Any other mode, or an unset callback, makes the click do nothing.
        Function1<? super MyMiDevice, Unit> callback = null;
        if (this.mode == 0) {
            // Read at click time, so a callback set after binding still applies.
            callback = this.adapter.onDeviceClick;
        } else if (this.mode == 1) {
            callback = this.adapter.onDeviceEdit;
        }
        if (callback != null) {
            callback.invoke(this.device);
        }
    }
}
