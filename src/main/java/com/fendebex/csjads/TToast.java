package com.fendebex.csjads;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts for the ad callbacks. The context may be null (a detached fragment's activity or a
 * collected weak reference); then nothing is shown.
 */
public class TToast {

    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String msg, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context.getApplicationContext(), msg, duration).show();
    }
}
