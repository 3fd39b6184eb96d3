package app.ui.helpers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.repo.Invite;
import app.repo.UserStore;

import e.x.c.j_2;

import it.prilezo.mymi.R;
import it.prilezo.mymi.fragments.GenerateQRCodeFragment;

import k.c.d.l_2;

import p.y;

/**
 * Handles the invite request: stores the returned invite code on the device and shows it as a QR
 * code.
 */
public final class QrCodeCallback implements p.f<Invite> {
    public final QrCodeRequest owner;

    @Override
    public void a(p.d<Invite> call, y<Invite> response) {
        j_2.e(call, "call");
        j_2.e(response, "response");
        // An unsuccessful HTTP response takes the no-connection path with flag 1, while a network
        // failure uses flag 0.
        if (!response.a()) {
            GenerateQRCodeFragment.navigateToNoConnection(owner.fragment, owner.device, 1);
            return;
        }
        Invite body = response.b;
        // A successful response with no body is treated as a failure.
        if (body == null) {
            b(call, new RuntimeException());
            return;
        }
        j_2.d(body, "response.body() ?: retur\u2026call, RuntimeException())");
        String inviteId = body.getInviteCode();
        // The code is written onto the last associated person of the device.
        e.u.g.v(owner.device.getAssociatedPeople()).setInviteCode(inviteId);
        ImageView imageView = (ImageView) owner.view.findViewById(R.id.qrCodeImageView);
        String str = inviteId;
        j_2.e(str, "str");
        k.c.d.y.b_2 encode = new l_2().a(str, k.c.d.a.QR_CODE, 512, 512, null);
        j_2.d(encode, "MultiFormatWriter().enco…ODE, width, height, null)");
        k.c.d.y.b_2 matrix = encode;
        int width = matrix.n;
        int height = matrix.o;
        int[] pixels = new int[(width * height)];
        for (int y = 0; y < height; y = y + 1) {
            int offset = y * width;
            for (int x = 0; x < width; x = x + 1) {
                // Set modules become -1 (opaque white) and unset ones 0 (transparent).
                pixels[offset + x] = matrix.c(x, y) ? -1 : 0;
            }
        }
        Bitmap createBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride is fixed at 512, so it matches the width only while the encoder returns the
        // requested 512-pixel size.
        createBitmap.setPixels(pixels, 0, 512, 0, 0, width, height);
        imageView.setImageBitmap(createBitmap);
        ProgressBar progressBar = owner.view.findViewById(R.id.progressBar);
        j_2.d(progressBar, "view.progressBar");
        progressBar.setVisibility(View.GONE);
        ImageView imageView2 = owner.view.findViewById(R.id.qrCodeImageView);
        j_2.d(imageView2, "view.qrCodeImageView");
        imageView2.setVisibility(View.VISIBLE);
        // The invite code is stored only after the QR code is shown.
        UserStore.INSTANCE.save();
    }

    public QrCodeCallback(QrCodeRequest qrCodeRequest) {
        this.owner = qrCodeRequest;
    }

    @Override
    public void b(p.d<Invite> call, Throwable t) {
        j_2.e(call, "call");
        j_2.e(t, "t");
        GenerateQRCodeFragment.navigateToNoConnection(owner.fragment, owner.device, 0);
    }
}
