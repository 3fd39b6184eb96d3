/*
 * Shrinks a view's height linearly from targetHeight toward zero and hides it on the final frame.
 */
package app.ui.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class CollapseAnimation extends Animation {
    public final View view;
    public final int targetHeight;

    public CollapseAnimation(View view, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // At the end the view is set GONE instead of height 0, so it stops taking space entirely.
        if (interpolatedTime == 1.0f) {
            view.setVisibility(View.GONE);
        } else {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Example: target 400 at time 0.25 gives 400 - 100 = 300 pixels.
            params.height = this.targetHeight - (int) ((this.targetHeight * interpolatedTime));
            view.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation framework the view's bounds change, so layout runs each frame.
        return true;
    }
}
