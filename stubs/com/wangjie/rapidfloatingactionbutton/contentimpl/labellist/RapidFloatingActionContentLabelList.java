// Stand-in for RapidFloatingActionButton (not served by Maven Central): the menu as a column of label and icon rows.
package com.wangjie.rapidfloatingactionbutton.contentimpl.labellist;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wangjie.androidbucket.utils.ABTextUtil;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionContent;

import java.util.List;

public class RapidFloatingActionContentLabelList extends RapidFloatingActionContent {

    public interface OnRapidFloatingActionContentLabelListListener {
        void onRFACItemLabelClick(int position, RFACLabelItem item);

        void onRFACItemIconClick(int position, RFACLabelItem item);
    }

    private OnRapidFloatingActionContentLabelListListener listener;

    public RapidFloatingActionContentLabelList(Context context) {
        super(context);
    }

    public RapidFloatingActionContentLabelList setOnRapidFloatingActionContentLabelListListener(
            OnRapidFloatingActionContentLabelListListener listener) {
        this.listener = listener;
        return this;
    }

    /** One row per item, in order: the label, then the icon. */
    public RapidFloatingActionContentLabelList setItems(List<RFACLabelItem> items) {
        removeAllViews();
        for (int i = 0; i < items.size(); i++)
            addView(makeRow(i, items.get(i)));
        return this;
    }

    /** The rows draw no shadow. */
    public RapidFloatingActionContentLabelList setIconShadowRadius(int radius) {
        return this;
    }

    /**
     * The shadow color here, and the shadow offset set through setIconShadowDy, are ignored as
     * well, whereas the library uses both for the shadow it draws under each icon.
     */
    public RapidFloatingActionContentLabelList setIconShadowColor(int color) {
        return this;
    }

    public RapidFloatingActionContentLabelList setIconShadowDy(int dy) {
        return this;
    }

    private View makeRow(final int position, final RFACLabelItem item) {
        Context context = getContext();
        int dp4 = ABTextUtil.dip2px(context, 4);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        row.setPadding(0, dp4, 0, dp4);

        TextView label = new TextView(context);
        label.setText(item.getLabel());
        label.setTextColor(0xFF212121);
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xFFFFFFFF);
        box.setCornerRadius(dp4);
        label.setBackground(box);
        label.setPadding(2 * dp4, dp4, 2 * dp4, dp4);
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRFACItemLabelClick(position, item);
            }
        });
        LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        labelParams.rightMargin = 2 * dp4;
        row.addView(label, labelParams);

        ImageView icon = new ImageView(context);
        icon.setImageResource(item.getResId());
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRFACItemIconClick(position, item);
            }
        });
        int size = 10 * dp4;
        row.addView(icon, new LayoutParams(size, size));
        return row;
    }
}
