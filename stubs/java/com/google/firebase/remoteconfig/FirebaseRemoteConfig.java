package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.sspatcher.SharedAppContext;

/**
 * Stands in for Firebase Remote Config (not served here). The app's defaults (an XML defaults map
 * or a Map) are kept; fetch completes at once with no server values, activate makes the defaults
 * active, and the getters return the active values.
 */
public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Only kept: nothing reads these settings, so no minimum fetch interval is enforced, unlike
     * Firebase.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        setConfigSettings(settings);
        return Tasks.forResult(null);
    }

    public synchronized void setDefaults(int resourceId) {
        defaults.clear();
        defaults.putAll(readDefaults(SharedAppContext.get(), resourceId));
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        setDefaults(resourceId);
        return Tasks.forResult(null);
    }

    /** Makes the defaults active; true when the active values changed. */
    public synchronized Task<Boolean> activate() {
        // Gives true the first time defaults with entries are activated, though nothing was
        // fetched; Firebase gives true only when fetched values get activated.
        boolean changed = !active.equals(defaults);
        active.clear();
        active.putAll(defaults);
        return Tasks.forResult(changed);
    }

    /** No server: the fetch completes with nothing new, then the defaults are activated. */
    public Task<Boolean> fetchAndActivate() {
        return activate();
    }

    /**
     * Before activate, a key with a default gives the empty string, unlike Firebase, which returns
     * the in-app defaults without activation.
     */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    /** Reads <defaultsMap><entry><key/><value/></entry>...</defaultsMap>. */
    private static Map<String, String> readDefaults(Context context, int resourceId) {
        Map<String, String> values = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        if (key != null) values.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("FirebaseRemoteConfig", "defaults " + resourceId, e);
        } finally {
            parser.close();
        }
        return values;
    }
}
