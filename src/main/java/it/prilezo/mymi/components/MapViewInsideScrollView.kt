package it.prilezo.mymi.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import k.c.a.b.i.b_2

/**
 * Wraps a standard [b_2] and tells its parent not to intercept touch events
 * in [dispatchTouchEvent].
 * Otherwise, [b_2] interacts painfully with a scrolling container around it.
 */
class MapViewInsideScrollView(context: Context, attrs: AttributeSet) : b_2(context, attrs) {
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Asked on every event, not just the first down, so the parent keeps out for the whole
        // gesture even if it was reset between gestures.
        parent.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(ev)
    }
}
