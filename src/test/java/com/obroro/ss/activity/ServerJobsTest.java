/*
 * Runs MainActivity and the splash against a Parse server and an ad-config process on this
 * machine. It checks what the app writes to the server and what it does with the rows it reads
 * back. Class-level hooks point the app at the local server first and back at the end, and also
 * clear the ad-config system property. Before each test, GlobalAppSettingAndroid is purged so each
 * test creates exactly the setting rows it needs. Tests start the app with startMain or
 * host.launch, then wait with await or rowsOnServer, which pass simulated time in 100 ms steps and
 * then assert.
 */
package com.obroro.ss.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.csjads.CSJSplashActivity;
import com.fendebex.pulse.AppHost;
import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.ParseServerAdmin;
import com.obroro.fendebex.R;
import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The jobs of the running app that rest on its servers, against the local Parse server
 * (stubs/parse-server, which .ci/run brings up) and the ad-config stand-in (stubs/ad-config).
 */
public class ServerJobsTest extends AppTestBase {

  /**
   * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000; the L suffix makes the last
   * multiplication a long one.
   */
  private static final long DAY = 24 * 3600 * 1000L;

  private final AppHost host = new AppHost();
  private final ParseServerAdmin server = new ParseServerAdmin();
  private final SharedPreferences prefs = host.app.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);

  @BeforeClass
  public static void pointTheAppAtThisMachine() {
    ParseServerAdmin.pointTheAppHere();
  }

  @AfterClass
  public static void pointTheAppBack() {
    ParseServerAdmin.pointTheAppBack();
    System.clearProperty("com.obroro.fendebex.adConfigServer");
  }

  @Before
  public void emptyTheSettings() {
    // Setting rows left by an earlier test would otherwise decide the campaign state or the
    // offered update in this one.
    server.purge("GlobalAppSettingAndroid");
  }

  @Test
  public void theCampaignStateComesFromThisVersionsRowAndAChangeSeedsTheDiscoverDataAgain() throws Exception {
    // Seeds state 0 so that a kept state can be told apart from a newly derived state 1.
    prefs.edit().putInt("kickstarter_campaign_state", 0).commit();
    // no row for this version: the error path keeps the state and seeds the discover data as unchanged
    startMain();
    await(() -> prefs.getInt("discover_section_dummy_data_version", 0) == 5);
    host.pass(1000);
    // The fallback of 2 would show a removed key, so reading 0 proves the stored state was kept.
    assertEquals(0, prefs.getInt("kickstarter_campaign_state", 2));
    assertFalse(prefs.getBoolean("discover_section_dummy_data_saved", false));

    long now = System.currentTimeMillis();
    // A row whose launch date was a day ago and whose end date is a day ahead puts now inside the
    // campaign; the next start must then derive state 1 and save the discover data.
    server.create("GlobalAppSettingAndroid", new JSONObject().put("appVersion", "1.24.0")
        .put("p02KickstarterLaunchDate", ParseServerAdmin.date(now - DAY))
        .put("p02KickstarterEndDate", ParseServerAdmin.date(now + DAY)));
    startMain();
    await(() -> prefs.getBoolean("discover_section_dummy_data_saved", false));
    assertEquals(1, prefs.getInt("kickstarter_campaign_state", 0));
  }

  @Test
  public void thePlayersFirstLoadSavesTheChangedInstallationAndFetchesNoPromotionOnANewInstallation() throws Exception {
    startMain();
    // The id is read after the start so the query matches the installation the app saves.
    String id = ParseInstallation.getCurrentInstallation().getInstallationId();
    // The row may reach the server only after startMain returns, so the lookup is polled.
    JSONArray rows = rowsOnServer(() -> server.find("_Installation", "installationId", id));
    JSONObject installation = rows.getJSONObject(0);
    assertEquals("android", installation.getString("deviceType"));
    assertEquals("en-US", installation.getString("localeIdentifier"));
    // After 1.5 s on a new installation, no promotion is recorded as shown and no dialog is on
    // screen.
    host.pass(1500);
    assertFalse(prefs.contains("lastShownPromotionCampaign"));
    assertNull(shownDialog());
  }

  @Test
  public void aNewerVersionOnTheServerIsOfferedDownloadedAndOpenedInTheInstaller() throws Exception {
    server.create("GlobalAppSettingAndroid", new JSONObject().put("appVersionCode", 1).put("apkUrl", ParseServerAdmin.URL + "/old.apk"));
    startMain();
    host.pass(2000);
    assertNull(shownDialog()); // the installed version (1) is the newest

    String apk = ParseServerAdmin.URL + "/files/app-2.apk";
    // A second row is added next to the first; the restarted activity must act on code 2 and offer
    // the update.
    server.create("GlobalAppSettingAndroid", new JSONObject().put("appVersionCode", 2).put("apkUrl", apk));
    Activity main = startMain();
    await(() -> shownDialog() != null);
    MaterialDialog offer = (MaterialDialog) shownDialog();
    // The expected title comes from the app's string resource, so the check follows its
    // localization.
    assertEquals(main.getString(R.string.APP_UPDATE_AVAILABLE_TITLE), offer.getTitleView().getText().toString());
    // Accepting hands the APK URL to DownloadManager, whose queued request the query below reads
    // back.
    offer.getActionButton(DialogAction.POSITIVE).performClick();

    // DownloadManager's part: the download of the offered APK finishes and it tells the system
    DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
    long download;
    // The first queued download must be for the offered URL; its id names the request below, and
    // try-with-resources closes the cursor.
    try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
      assertTrue(cursor.moveToFirst());
      assertEquals(apk, cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
      download = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
    }
    // Robolectric's DownloadManager fetches nothing, so the request is marked successful by hand
    // and the completion broadcast is sent with the same id.
    shadowOf(shadowOf(downloads).getRequest(download)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    host.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
    host.pass(100);

    // The completion handler must open the file with ACTION_VIEW and the APK MIME type, at the URI
    // DownloadManager gives for that download.
    Intent installer = host.nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals(downloads.getUriForDownloadedFile(download), installer.getData());
  }

  @Test
  public void theAdConfigServersFlagChoosesTheSplashRoute() throws Exception {
    // Flag 1 routes the splash to CSJSplashActivity. Started with a slot id, that activity opens
    // MainActivity and finishes itself.
    assertEquals(CSJSplashActivity.class, splashRouteWithTheAdFlag("1"));
    Activity ad = host.start(new Intent(host.app, CSJSplashActivity.class).putExtra("splash_rit", "YOUR_SPLASH_AD_SLOT_ID"));
    assertEquals(MainActivity.class.getName(), host.nextStartedActivity().getComponent().getClassName());
    assertTrue(ad.isFinishing());

    // Flag 0 skips the ad screen and opens MainActivity directly.
    assertEquals(MainActivity.class, splashRouteWithTheAdFlag("0"));
  }

  /** Launches the app with the ad-config stand-in answering the flag; the activity the splash opens. */
  private Class<?> splashRouteWithTheAdFlag(String flag) throws Exception {
    // Runs the node script with the flag and port 1338; stderr is merged into stdout so one reader
    // sees all of its output.
    Process adConfig = new ProcessBuilder("node", "stubs/ad-config/server.js", flag, "1338").redirectErrorStream(true).start();
    try {
      new BufferedReader(new InputStreamReader(adConfig.getInputStream())).readLine(); // it listens
      // Points the app at the process on port 1338; pointTheAppBack clears the property again
      // after the class.
      System.setProperty("com.obroro.fendebex.adConfigServer", "http://127.0.0.1:1338");
      SharedPreferences data = host.app.getSharedPreferences("data", Context.MODE_PRIVATE);
      // Clearing the data file removes both the consent flag and any stored ad flag. The launch
      // therefore shows the agreement, and data.contains("ad") turns true only after this run
      // fetches the flag.
      data.edit().clear().commit();
      host.launch();
      await(() -> data.contains("ad"));
      shownDialog().findViewById(R.id.user_privacy_ok).performClick();
      // The splash opens its next activity about two seconds after agreeing, so 2.5 s is enough.
      host.pass(2500);
      return Class.forName(host.nextStartedActivity().getComponent().getClassName());
    } finally {
      // The process is killed and waited for even when an assertion fails, which frees port 1338
      // for the next call.
      adConfig.destroy();
      adConfig.waitFor();
    }
  }

  private Activity startMain() {
    host.app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("isAllowed", true).commit();
    return host.start(new Intent(host.app, MainActivity.class));
  }

  private static Dialog shownDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A dialog that was created but then dismissed counts as none, so callers can assert that
    // nothing is on screen.
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** Lets time pass until the condition holds, for at most ten seconds. */
  private void await(BooleanSupplier condition) {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      host.pass(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  /** Lets time pass until the server holds a row, for at most ten seconds. */
  private JSONArray rowsOnServer(Supplier<JSONArray> rows) {
    JSONArray found = rows.get();
    for (int i = 0; i < 100 && found.length() == 0; i++) {
      host.pass(100);
      found = rows.get();
    }
    // Fails the test if the server still holds no row after the last poll.
    assertTrue(found.length() > 0);
    return found;
  }
}
