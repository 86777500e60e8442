// Stand-in for the ByteDance/Pangle (CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Entry point of the ad SDK: init once, then ask for the ad manager. */
public class TTAdSdk {

    private static final TTAdManager AD_MANAGER = new TTAdManager();

    private static boolean initialised;

    public static void init(Context context) {
        initialised = true;
    }

    static boolean isInitialised() {
        return initialised;
    }

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
