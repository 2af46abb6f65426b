// Stand-in for the ad SDK's banner view: an empty view that takes a request and shows no ad (no ad service here).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /** Whether a request was made; with no ad service it never completes. */
    public boolean isLoading() {
        return request != null;
    }
}
