package com.fendebex.csjads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.obroro.ss.activity.MainActivity;

/**
 * Splash-ad screen. SplashScreenActivity starts it when the ad flag is on, with the ad slot id in
 * the extra "splash_rit". It shows the splash ad while one is loaded and goes on to MainActivity
 * when the ad is over, or at once when no ad is available.
 */
public class CSJSplashActivity extends Activity {

    private static final String TAG = "CSJSplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(getIntent().getStringExtra("splash_rit"))
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();
        TTAdManagerHolder.get().createAdNative(this).loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "Splash ad --> onError: " + code + ", " + message);
                goToMainActivity();
            }

            @Override
            public void onSplashAdLoad(View splashView) {
                setContentView(splashView);
            }

            @Override
            public void onAdClose() {
                goToMainActivity();
            }
        });
    }

    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
