package app.ui.helpers;

import android.view.View;

import app.repo.MyMiDevice;

import it.prilezo.mymi.fragments.GenerateQRCodeFragment;

/**
 * What an invite request needs once its answer arrives: the fragment, the invited device and the
 * fragment's view.
 */
public final class QrCodeRequest {
    public final GenerateQRCodeFragment fragment;
    public final MyMiDevice device;
    public final View view;

    /**
     * Final fields: the same fragment, device and view are used however late the answer arrives.
     */
    public QrCodeRequest(GenerateQRCodeFragment fragment, MyMiDevice device, View view) {
        this.fragment = fragment;
        this.device = device;
        this.view = view;
    }
}
