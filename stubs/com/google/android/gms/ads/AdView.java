// Stand-in for the Google Mobile Ads SDK: shows no ad and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Does nothing: no request is sent and nothing is drawn. */
    public void loadAd(AdRequest request) {
    }
}
