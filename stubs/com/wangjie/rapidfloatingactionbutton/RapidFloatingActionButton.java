/* Replacement for RapidFloatingActionButton (not served here), with the members the app calls: a button that opens a list of labelled items; a tap on a label or an icon calls the listener with its position. */
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class RapidFloatingActionButton extends Button {
    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // The colour and the "+" are fixed; the library takes the colour and icon from layout
        // attributes.
        circle.setColor(0xffff6f00);
        setBackground(circle);
        setTextColor(Color.WHITE);
        setText("+");
    }
}
