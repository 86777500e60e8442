// Stand-in for the ByteDance/Pangle (CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {

    /** The scene an ad is shown in. */
    public enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
