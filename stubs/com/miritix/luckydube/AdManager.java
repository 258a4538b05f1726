/*
 * Plain stand-in for the ad service, which is not rebuilt here: it shows no ads, so the ad
 * container is hidden and leaves its room to the screen.
 */
package com.miritix.luckydube;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    static void show(Context context, LinearLayout adContainer) {
        if (adContainer != null)
            adContainer.setVisibility(View.GONE);
    }

    /** There is no ad to load again. */
    static void reload() {
    }
}
