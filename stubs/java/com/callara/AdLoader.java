package com.callara;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt: there are no ads. A banner call leaves
 * the ad layout empty, an interstitial call runs the given launcher at once, and the lifecycle
 * hooks do nothing.
 */
public final class AdLoader
{
    private AdLoader()
    {
    }

    /** No banner: the ad layout stays empty. */
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    /** No interstitial: the launcher runs at once. */
    public static void showInterstitial(Activity activity, Runnable launcher)
    {
        launcher.run();
    }

    public static void reset()
    {
    }

    public static void onActivityStopped(Activity activity)
    {
    }
}
