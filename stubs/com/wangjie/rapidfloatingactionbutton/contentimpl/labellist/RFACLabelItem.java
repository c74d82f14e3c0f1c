// Stand-in for RapidFloatingActionButton (not served by Maven Central): one menu row, a label and an icon.
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

public class RFACLabelItem {

    private String label;
    private int resId;

    public RFACLabelItem setLabel(String label) {
        this.label = label;
        return this;
    }

    public RFACLabelItem setResId(int resId) {
        this.resId = resId;
        return this;
    }

    public RFACLabelItem setWrapper(Object wrapper) {
        return this;
    }

    public String getLabel() {
        return label;
    }

    public int getResId() {
        return resId;
    }
}
