// Stand-in for Firebase Remote Config, which needs Google's servers. Values come from the defaults
// XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>), read through the running
// Application; fetch() completes at once, bringing only what setServerValues gave it.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> server = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;

    public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

    /** Replaces the defaults with the entries of the given XML resource. */
    public synchronized void setDefaults(int resourceId) {
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser p = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String key = null, value = null;
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && "entry".equals(p.getName())) {
                    key = null;
                    value = null;
                } else if (e == XmlPullParser.START_TAG && "key".equals(p.getName())) {
                    key = p.nextText().trim();
                } else if (e == XmlPullParser.START_TAG && "value".equals(p.getName())) {
                    value = p.nextText();
                } else if (e == XmlPullParser.END_TAG && "entry".equals(p.getName()) && key != null) {
                    read.put(key, value == null ? "" : value);
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read remote config defaults " + resourceId, e);
        }
        defaults.clear();
        defaults.putAll(read);
    }

    /** Test hook: the values the "server" returns on the next fetch. */
    public synchronized void setServerValues(Map<String, String> values) {
        server.clear();
        if (values != null) server.putAll(values);
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        fetched = new HashMap<>(server);
        return Tasks.forResult(null);
    }

    /** Makes the last fetched values current; false when nothing was fetched since. */
    public synchronized boolean activateFetched() {
        if (fetched == null) return false;
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    /** The activated value, else the default, else "". */
    public synchronized String getString(String key) {
        String v = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return v == null ? "" : v;
    }
}
