/* Replacement for RapidFloatingActionButton (not served here), with the members the app calls: a button that opens a list of labelled items; a tap on a label or an icon calls the listener with its position. */
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

public class RFACLabelItem<T> {
    private String label;
    private int resId;
    private Integer iconNormalColor;
    private Integer iconPressedColor;

    public RFACLabelItem<T> setLabel(String label) { this.label = label; return this; }
    public RFACLabelItem<T> setResId(int resId) { this.resId = resId; return this; }
    public RFACLabelItem<T> setIconNormalColor(Integer color) { this.iconNormalColor = color; return this; }
    public RFACLabelItem<T> setIconPressedColor(Integer color) { this.iconPressedColor = color; return this; }
    /**
     * The wrapper is dropped; the library keeps it for getWrapper.
     */
    public RFACLabelItem<T> setWrapper(T wrapper) { return this; }

    public String getLabel() { return label; }
    public int getResId() { return resId; }
    public Integer getIconNormalColor() { return iconNormalColor; }
    public Integer getIconPressedColor() { return iconPressedColor; }
}
