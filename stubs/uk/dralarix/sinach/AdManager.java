/*
 * Stand-in for the ad service, which is not part of this project: it shows no ad and leaves the
 * ad space empty.
 */
package uk.dralarix.sinach;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPosition position) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdConfig.AdPosition.CONTENT);
    }

    public static void onRestart() {
    }
}
