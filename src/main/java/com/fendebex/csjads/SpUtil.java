/*
 * Fetches an ad on/off flag from a config server over HTTP and stores it as the boolean "ad" in
 * the "data" shared preferences. getAd reads that value later and defaults to false. getAdFlag
 * blocks on a synchronous OkHttp call, so it must run off the main thread.
 */
package com.fendebex.csjads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SpUtil {

    /**
     * Sent as the c query parameter of the config request.
     */
    public static String CHANNEL = "huawei";

    public static void getAdFlag(Context context) {
        // The system property points the app at another ad-config server, e.g. a local one for tests.
        String url = System.getProperty("com.obroro.fendebex.adConfigServer", "http://config.example")
                + "/set?p=com.obroro.fendebex&c=" + CHANNEL + "&v=2";
        OkHttpClient okHttpClient = new OkHttpClient();

        final Request request = new Request.Builder()
                .url(url)//请求的url
                .build();

        try {
            Response response = okHttpClient.newCall(request).execute();
            String flag = response.body().string();
            // Only a body that parses to exactly 1 enables ads, and any other number disables
            // them. A non-numeric body, such as one with spaces, throws and is caught below.
            if (Integer.parseInt(flag) == 1) {
                saveAd(context, true);
            } else {
                saveAd(context, false);
            }
            Log.e("====", "flag:" + flag);
        } catch (Exception e) {
            e.printStackTrace();
            // A network or parse failure also stores false.
            saveAd(context, false);
        }
    }

    public static void saveAd(Context context, boolean flag) {
        SharedPreferences sp = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("ad", flag);
        // commit writes synchronously and blocks until the value is saved.
        editor.commit();
    }

    public static boolean getAd(Context context) {
        SharedPreferences sp = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        return sp.getBoolean("ad", false);

    }
}
