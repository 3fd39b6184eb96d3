/*
 * Grows a view's height linearly from zero toward targetHeight and lets it wrap its content on the
 * final frame.
 */
package app.ui.helpers;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ExpandAnimation extends Animation {
    public final View view;
    public final int targetHeight;

    public ExpandAnimation(View view, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: target 400 at time 0.5 gives 200; at 1.0 WRAP_CONTENT lets the view settle at
        // its natural height.
        view.getLayoutParams().height = (interpolatedTime == 1.0f) ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (this.targetHeight * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
