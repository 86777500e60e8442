// Stand-in for the ByteDance/Pangle (CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// An ad service is not rebuilt here: every load answers that no ad is available, through the listener's
// onError, so each ad route in the app ends where its code goes on without an ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    /** The error code every load reports: there is no ad. */
    public static final int NO_AD = -1;

    public TTAdNative createAdNative(Context context) {
        return new NoAdNative();
    }

    private static String noAdMessage(AdSlot adSlot) {
        String reason = TTAdSdk.isInitialised() ? "no ad service in this build" : "ad SDK not initialised";
        return "No ad for code id " + adSlot.getCodeId() + ": " + reason;
    }

    private static class NoAdNative implements TTAdNative {

        @Override
        public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
            listener.onError(NO_AD, noAdMessage(adSlot));
        }

        @Override
        public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
            listener.onError(NO_AD, noAdMessage(adSlot));
        }

        @Override
        public void loadSplashAd(AdSlot adSlot, SplashAdListener listener) {
            listener.onError(NO_AD, noAdMessage(adSlot));
        }
    }
}
