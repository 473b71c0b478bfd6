// Stand-in for the Facebook SDK entry point (sign-in and sharing go to Facebook's servers, which
// are not reachable here). Initialising only records that it happened.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) { initialized = true; }

    public static boolean isInitialized() { return initialized; }
}
