// Stand-in for RapidFloatingActionButton (not served by Maven Central): a click on the button opens or closes the content.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.wangjie.androidbucket.utils.ABTextUtil;

/**
 * build only sets the button's click; toggleContent adds the content right-aligned above the
 * button, 8 dp up, or removes it, unanimated, then turns the button's sign.
 */
public class RapidFloatingActionHelper {

    private final Context context;
    private final RapidFloatingActionLayout layout;
    private final RapidFloatingActionButton button;
    private final RapidFloatingActionContent content;
    private boolean open;

    public RapidFloatingActionHelper(Context context, RapidFloatingActionLayout layout,
                                     RapidFloatingActionButton button, RapidFloatingActionContent content) {
        this.context = context;
        this.layout = layout;
        this.button = button;
        this.content = content;
    }

    public RapidFloatingActionHelper build() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContent();
            }
        });
        return this;
    }

    /** Opens the content in the layout just above the button, or takes it out again. */
    public void toggleContent() {
        if (open) {
            layout.removeView(content);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ABOVE, button.getId());
            lp.addRule(RelativeLayout.ALIGN_RIGHT, button.getId());
            lp.bottomMargin = ABTextUtil.dip2px(context, 8);
            layout.addView(content, lp);
        }
        open = !open;
        button.showOpen(open);
    }
}
