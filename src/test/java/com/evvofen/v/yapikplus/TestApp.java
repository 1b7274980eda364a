package com.evvofen.v.yapikplus;

import android.provider.Settings;

/**
 * The host's part (Robolectric's Test&lt;Application&gt; convention): a device has an android_id,
 * Robolectric's simulated one has none, so it is given one before App reads it.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        Settings.System.putString(getContentResolver(), "android_id", "0123456789abcdef");
        super.onCreate();
    }
}
