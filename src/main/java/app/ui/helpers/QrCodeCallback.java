/*
 * Handles the reply to an invite request. On success it stores the returned invite code on the
 * device's last associated person and renders that code as a 512×512 QR bitmap. It then swaps the
 * progress bar for the QR image and saves the user store. An unsuccessful response, a missing body
 * or an encoding error leads instead to GenerateQRCodeFragment.navigateToNoConnection with the
 * owner's fragment and device. The unsuccessful response passes flag 1, while the other two go
 * through onFailure and pass 0.
 */
package app.ui.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.repo.Invite;
import app.repo.UserStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import it.prilezo.mymi.R;
import it.prilezo.mymi.fragments.GenerateQRCodeFragment;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class QrCodeCallback implements Callback<Invite> {
    public final QrCodeRequest owner;

    @Override
    public void onResponse(Call<Invite> call, Response<Invite> response) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(response, "response");
        // Non-2xx responses skip onFailure and navigate with flag 1.
        if (!response.isSuccessful()) {
            GenerateQRCodeFragment.navigateToNoConnection(owner.fragment, owner.device, 1);
            return;
        }
        Invite body = response.body();
        if (body == null) {
            // A successful reply without a body is routed through onFailure, which navigates with
            // flag 0.
            onFailure(call, new RuntimeException());
            return;
        }
        Intrinsics.checkNotNullExpressionValue(body, "response.body() ?: retur\u2026call, RuntimeException())");
        String inviteId = body.getInviteCode();
        // The code goes to the last associated person; an empty list makes last() throw
        // NoSuchElementException.
        CollectionsKt.last(owner.device.getAssociatedPeople()).setInviteCode(inviteId);
        ImageView imageView = owner.view.findViewById(R.id.qrCodeImageView);
        Intrinsics.checkNotNullParameter(inviteId, "inviteId");
        BitMatrix matrix;
        try {
            // A WriterException from encoding is also routed through onFailure.
            matrix = new MultiFormatWriter().encode(inviteId, BarcodeFormat.QR_CODE, 512, 512, null);
        } catch (WriterException e) {
            onFailure(call, e);
            return;
        }
        Intrinsics.checkNotNullExpressionValue(matrix, "MultiFormatWriter().enco…ODE, width, height, null)");
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[(width * height)];
        // Pixels are filled row by row at index y*width + x; with width 512, module (3, 2) lands
        // at 1027.
        for (int y = 0; y < height; y = y + 1) {
            int offset = y * width;
            for (int x = 0; x < width; x = x + 1) {
                // Set modules become opaque white and unset ones transparent.
                pixels[offset + x] = matrix.get(x, y) ? Color.WHITE : Color.TRANSPARENT;
            }
        }
        // ARGB_8888 keeps the alpha channel, so unset modules stay see-through.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 512, 0, 0, width, height);
        imageView.setImageBitmap(bitmap);
        ProgressBar progressBar = owner.view.findViewById(R.id.progressBar);
        Intrinsics.checkNotNullExpressionValue(progressBar, "view.progressBar");
        // Hides the spinner and shows the finished QR image only after its bitmap is set.
        progressBar.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        // Saving persists the invite code stored on the person above.
        UserStore.save();
    }

    public QrCodeCallback(QrCodeRequest qrCodeRequest) {
        this.owner = qrCodeRequest;
    }

    @Override
    public void onFailure(Call<Invite> call, Throwable t) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(t, "t");
        GenerateQRCodeFragment.navigateToNoConnection(owner.fragment, owner.device, 0);
    }
}
