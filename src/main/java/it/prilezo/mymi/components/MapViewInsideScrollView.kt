package it.prilezo.mymi.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.google.android.gms.maps.MapView

/**
 * Wraps a standard [MapView] and tells its parent not to intercept touch events
 * in [dispatchTouchEvent].
 * Otherwise, [MapView] interacts painfully with a scrolling container around it.
 */
class MapViewInsideScrollView(context: Context, attrs: AttributeSet) : MapView(context, attrs) {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Asked on every event, not just the first down, so the parent keeps out for the whole
        // gesture even if it was reset between gestures.
        parent.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(ev)
    }
}
