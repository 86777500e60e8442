package com.fendebex.pulse.utilities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.pulse.utilities.datastore.ParseUtilities;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.parse.OneParseObjectQueryResultListener;
import com.obroro.ss.commons.util.SbLog;
import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Updates the app from its own Parse server, for installs that no store updates. The server's
 * GlobalAppSettingAndroid row with the highest appVersionCode names the newest version, and its
 * column apkUrl the address of that version's APK. A newer version is offered in a dialog, or
 * downloaded at once when the user already asked for the update. DownloadManager fetches the APK
 * and the installer opens when the download completes. An unreachable server or a row without a
 * newer version means there is no update.
 */
public class AppUpdateUtils {

    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static AppUpdateUtils instance;

    /** Address of the newer APK, once the server has offered one. */
    private String apkUrl;
    /** The running download, or -1. */
    private long downloadId = -1;
    /** Set when a download failed, so the next resume starts it again. */
    private boolean retryDownload;

    public static synchronized AppUpdateUtils getInstance() {
        if (instance == null) {
            instance = new AppUpdateUtils();
        }
        return instance;
    }

    /**
     * Asks the server in the background. updateRequested skips the dialog: the user has already
     * chosen to update.
     */
    public void checkForUpdateOnSbServer(final Activity activity, final boolean updateRequested) {
        ParseUtilities.INSTANCE.getMostRecentAppVersionsGlobalSettings(new OneParseObjectQueryResultListener() {
            @Override
            public void onSuccess(ParseObject parseObject) {
                try {
                    int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (parseObject.getInt("appVersionCode") > installed && parseObject.getString("apkUrl") != null) {
                        apkUrl = parseObject.getString("apkUrl");
                        offerUpdate(activity, updateRequested);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    SbLog.log("AppUpdateUtils", "No app update: " + e);
                }
            }

            @Override
            public void onError(ParseException e) {
                SbLog.log("AppUpdateUtils", "No app update: " + e);
            }
        });
    }

    private void offerUpdate(final Activity activity, boolean updateRequested) {
        if (updateRequested) {
            downloadFile(activity);
            return;
        }
        new MaterialDialog.Builder(activity)
                .title(R.string.APP_UPDATE_AVAILABLE_TITLE)
                .content(R.string.APP_UPDATE_AVAILABLE_MESSAGE)
                .positiveText(R.string.UPDATE_AVAILABLE_AGREE)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        downloadFile(activity);
                    }
                })
                .show();
    }

    public boolean shouldRetryDownload() {
        return retryDownload;
    }

    /**
     * Starts downloading the offered APK. Does nothing when no update was offered or a download
     * is already running.
     */
    public void downloadFile(Activity activity) {
        if (apkUrl == null || downloadId != -1) {
            return;
        }
        retryDownload = false;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl))
                .setMimeType(APK_MIME_TYPE)
                .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "update.apk")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        downloadId = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /**
     * Opens the installer for the downloaded APK. A failed download is retried on the next resume.
     */
    public void onDownloadCompleted(Activity activity) {
        if (downloadId == -1) {
            return;
        }
        Uri apk = ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getUriForDownloadedFile(downloadId);
        downloadId = -1;
        if (apk == null) {
            retryDownload = true;
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(apk, APK_MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
