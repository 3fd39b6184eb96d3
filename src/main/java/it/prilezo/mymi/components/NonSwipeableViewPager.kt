package it.prilezo.mymi.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * Prevents the contents of the viewpager from being swiped at any time,
 * unlike the default behavior of [ViewPager].
 */
class NonSwipeableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * Never intercepting leaves child views free to take their own touches; page changes can then
     * only come from code.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}
