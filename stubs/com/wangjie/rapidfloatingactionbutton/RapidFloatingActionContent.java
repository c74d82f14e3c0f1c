// Stand-in for RapidFloatingActionButton (not served by Maven Central): base of the menus the helper opens above the button.
package com.wangjie.rapidfloatingactionbutton;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class RapidFloatingActionContent extends LinearLayout {

    public RapidFloatingActionContent(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}
