// Stand-in for the ByteDance/Pangle (CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/** A loaded full-screen video ad. The stand-in SDK never loads one (see TTAdManager). */
public interface TTFullScreenVideoAd {

    int getFullVideoAdType();

    void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener);

    void setDownloadListener(TTAppDownloadListener listener);

    void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes scenes, String sceneDescription);

    interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }
}
