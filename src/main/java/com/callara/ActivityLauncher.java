package com.callara;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run; handed to AdLoader so the screen opens after an interstitial.
 */
public class ActivityLauncher implements Runnable
{
    private final Activity activity;
    private final Intent intent;

    /**
     * Holds both until run(), so the activity stays referenced as long as this launcher is kept.
     */
    public ActivityLauncher(Activity activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run()
    {
        activity.startActivity(intent);
    }
}
