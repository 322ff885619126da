// Stand-in for Flurry's FlurryAgent (SDK not served): events are kept locally in loggedEvents.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    /** Every logged event: its name, followed by " " + params when it has any. */
    public static final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<>());
    private static boolean logEnabled;

    public static void logEvent(String eventName) { record(eventName); }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        record(eventName + " " + parameters);
    }

    private static void record(String entry) {
        loggedEvents.add(entry);
        if (logEnabled) Log.d("FlurryAgent", entry);
    }

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean enabled) {
            logEnabled = enabled;
            return this;
        }

        public void build(Context context, String apiKey) { FlurryAgent.logEnabled = logEnabled; }
    }
}
