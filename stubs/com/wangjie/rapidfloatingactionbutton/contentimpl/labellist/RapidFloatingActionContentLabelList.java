/* Replacement for RapidFloatingActionButton (not served here), with the members the app calls: a button that opens a list of labelled items; a tap on a label or an icon calls the listener with its position. */
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class RapidFloatingActionContentLabelList extends LinearLayout {

    public interface OnRapidFloatingActionContentLabelListListener<T> {
        void onRFACItemLabelClick(int position, RFACLabelItem<T> item);
        void onRFACItemIconClick(int position, RFACLabelItem<T> item);
    }

    @SuppressWarnings("rawtypes")
    private OnRapidFloatingActionContentLabelListListener listener;

    public RapidFloatingActionContentLabelList(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }

    @SuppressWarnings("rawtypes")
    public void setOnRapidFloatingActionContentLabelListListener(OnRapidFloatingActionContentLabelListListener listener) {
        this.listener = listener;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setItems(List<? extends RFACLabelItem> items) {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (40 * density);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final RFACLabelItem item = items.get(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            TextView label = new TextView(getContext());
            label.setText(item.getLabel());
            // The label colours are fixed here; the library's items can set their own.
            label.setBackgroundColor(Color.WHITE);
            label.setTextColor(Color.BLACK);
            label.setPadding(size / 4, size / 8, size / 4, size / 8);
            label.setOnClickListener(v -> { if (listener != null) listener.onRFACItemLabelClick(position, item); });
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(item.getResId());
            // A square colour background goes behind the icon, where the library draws a round
            // button.
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(item.getIconPressedColor()));
            background.addState(new int[]{}, new ColorDrawable(item.getIconNormalColor()));
            icon.setBackground(background);
            icon.setOnClickListener(v -> { if (listener != null) listener.onRFACItemIconClick(position, item); });
            row.addView(label);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
            iconParams.leftMargin = size / 4;
            row.addView(icon, iconParams);
            addView(row);
        }
    }
}
