/* Replacement for RapidFloatingActionButton (not served here), with the members the app calls: a button that opens a list of labelled items; a tap on a label or an icon calls the listener with its position. */
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RapidFloatingActionLayout extends FrameLayout {
    public RapidFloatingActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
