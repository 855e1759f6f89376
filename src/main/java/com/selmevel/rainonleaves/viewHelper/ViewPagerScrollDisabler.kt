/*
 * A ViewPager whose swiping can be switched off: when the flag is false, the super handlers are
 * skipped and touches are neither intercepted nor consumed.
 */
package com.selmevel.rainonleaves.viewHelper

import android.content.Context
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class ViewPagerScrollDisabler(context: Context) : ViewPager(context) {

    private var touchIntercept: Boolean? = true

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return touchIntercept!! && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return touchIntercept!! && super.onTouchEvent(event)
    }

    /**
     * Pass only true or false; a null here makes the next touch throw.
     */
    fun setTouchIntercept(touchIntercept: Boolean?) {
        this.touchIntercept = touchIntercept
    }
}
