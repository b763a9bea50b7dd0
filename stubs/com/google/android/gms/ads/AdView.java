package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' AdView (the banner): a plain, empty view that shows no ad.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }
}
