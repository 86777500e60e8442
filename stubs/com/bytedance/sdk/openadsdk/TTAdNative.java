// Stand-in for the ByteDance/Pangle (CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
package com.bytedance.sdk.openadsdk;

import android.view.View;

/** Loads ads for the slots it is given and answers through the listener. Made by TTAdManager. */
public interface TTAdNative {

    void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener);

    void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener);

    void loadSplashAd(AdSlot adSlot, SplashAdListener listener);

    interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    /** A splash ad arrives as a view to show; onAdClose says when it is over. */
    interface SplashAdListener {
        void onError(int code, String message);

        void onSplashAdLoad(View splashView);

        void onAdClose();
    }
}
