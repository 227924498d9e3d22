// Stand-in for com.nhaarman.supertooltips.ToolTipRelativeLayout (not served by the registries here):
// the app only finds it in its layouts and hands it on, so a plain RelativeLayout.
package com.nhaarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ToolTipRelativeLayout extends RelativeLayout {
    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
