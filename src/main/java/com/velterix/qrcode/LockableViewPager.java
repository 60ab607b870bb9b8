/*
 * A ViewPager whose swiping can be turned off: while setSwipeable(false) holds, both touch hooks
 * return false, so the pager neither intercepts nor handles drags and touches reach its children.
 * Swiping starts enabled.
 */
package com.velterix.qrcode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager
{
    private boolean swipeEnabled;

    public LockableViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.swipeEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if(this.swipeEnabled)
        {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(this.swipeEnabled)
        {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setSwipeable(boolean swipeable)
    {
        this.swipeEnabled = swipeable;
    }
}
