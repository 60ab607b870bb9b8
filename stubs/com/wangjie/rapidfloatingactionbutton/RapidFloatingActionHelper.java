/* Replacement for RapidFloatingActionButton (not served here), with the members the app calls: a button that opens a list of labelled items; a tap on a label or an icon calls the listener with its position. */
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;

public class RapidFloatingActionHelper {
    private final RapidFloatingActionLayout layout;
    private final RapidFloatingActionButton button;
    private final RapidFloatingActionContentLabelList content;

    public RapidFloatingActionHelper(Context context, RapidFloatingActionLayout layout,
                                     RapidFloatingActionButton button, RapidFloatingActionContentLabelList content) {
        this.layout = layout;
        this.button = button;
        this.content = content;
    }

    public RapidFloatingActionHelper build() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        float density = layout.getResources().getDisplayMetrics().density;
        params.bottomMargin = (int) (88 * density);
        params.rightMargin = (int) (16 * density);
        content.setVisibility(View.GONE);
        layout.addView(content, params);
        button.setOnClickListener(v -> toggleContent());
        return this;
    }

    public void toggleContent() {
        // Shows or hides the list at once, with no animation or dimmed backdrop, unlike the
        // library, which animates the list and shades the layout.
        content.setVisibility(content.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
}
