// Stand-in for com.applovin.mediation.ads.MaxAdView (not served by the registries here): a plain,
// empty view for the app's layouts; loading an ad does nothing, so it shows nothing.
package com.applovin.mediation.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaxAdView extends FrameLayout {
    public MaxAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd() {}
}
