package com.syratix.SodaisAndShuraim;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and leaves the ad
 * area empty and hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }
}
