/*
 * Wraps setting a drawable resource on an ImageView in a Runnable, so the change can be posted and
 * run later.
 */
package app.ui.helpers;

import android.widget.ImageView;

public final class ImageResourceUpdater implements java.lang.Runnable {
    public final ImageView imageView;
    public final int resourceId;

    public ImageResourceUpdater(ImageView imageView, int resourceId) {
        this.imageView = imageView;
        this.resourceId = resourceId;
    }

    @Override
    public final void run() {
        this.imageView.setImageResource(this.resourceId);
    }
}
