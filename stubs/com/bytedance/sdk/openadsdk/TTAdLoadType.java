// Stand-in for the ByteDance/Pangle (CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
package com.bytedance.sdk.openadsdk;

/** How an ad request is loaded. */
public enum TTAdLoadType {
    LOAD
}
