// Stand-in for RapidFloatingActionButton (not served by Maven Central): a round button showing "+", turned to "x" while the menu is open.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red circle holding a white "+" that showOpen turns 45 degrees into an "x", without animation.
 */
public class RapidFloatingActionButton extends FrameLayout {

    private TextView plus;

    public RapidFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0xFFE53935);
        setBackground(round);
        setClickable(true);
        plus = new TextView(context);
        plus.setText("+");
        plus.setTextColor(Color.WHITE);
        plus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        plus.setGravity(Gravity.CENTER);
        addView(plus, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    void showOpen(boolean open) {
        plus.setRotation(open ? 45 : 0);
    }
}
