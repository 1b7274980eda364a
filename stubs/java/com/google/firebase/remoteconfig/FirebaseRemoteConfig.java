// Stand-in for Firebase Remote Config (not served by the registries here). There is no config
// server: the defaults come from the app's XML resource, and fetchAndActivate activates them.
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Application context;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    private FirebaseRemoteConfig(Application context) {
        this.context = context;
    }

    /** The instance of the running application (the real SDK learns it at process start). */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            try {
                instance = new FirebaseRemoteConfig((Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no running application", e);
            }
        }
        return instance;
    }

    public synchronized void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Reads a defaults map: entry elements each holding a key and a value element. */
    public synchronized void setDefaultsAsync(int resourceId) {
        defaults.clear();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlResourceParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlResourceParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable defaults resource " + resourceId, e);
        }
    }

    /** No server answers here, so the fetched values are the defaults. */
    public synchronized void fetchAndActivate() {
        active.clear();
        active.putAll(defaults);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) return active.get(key);
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }
}
