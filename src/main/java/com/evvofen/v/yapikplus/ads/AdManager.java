// The ad network itself is not rebuilt here: showing an ad is a plain stand-in (the ad unit is
// only logged). AdManager's own part is real: a started ad records YAD_CURRENT, which
// MainActivity reads to run ads at most every two hours.
package com.evvofen.v.yapikplus.ads;

import android.app.Activity;
import android.util.Log;

import androidx.preference.PreferenceManager;

public class AdManager {

    private Activity activity;
    private final String adUnitId;
    private boolean running;

    public AdManager(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void start() {
        if (activity == null) return;
        running = true;
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("YAD_CURRENT", System.currentTimeMillis()).apply();
        Log.d("AdManager", "ad shown: " + adUnitId);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void destroy() {
        stop();
        activity = null;
    }
}
