/*
 * Follows the app from the splash to the player and out again. It checks consent in the data
 * preferences file, the splash's routing, the one-time migrations at launch, and how MainActivity
 * exits. host.launch brings up the splash, while startMain sets isAllowed and starts MainActivity
 * directly, skipping the splash. Time moves only through host.pass, so every wait is in simulated
 * milliseconds. The activities the code opens are read from host.nextStartedActivity.
 */
package com.obroro.ss.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import com.fendebex.pulse.AppHost;
import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.obroro.fendebex.R;
import com.parse.ParseException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The start path: the splash's consent, ad routing and migrations, and leaving the player. */
public class StartTest extends AppTestBase {

  private final AppHost host = new AppHost();

  @Test
  public void agreeingStoresConsentStartsUmengAndOpensThePlayerTwoSecondsLater() {
    Activity splash = host.launch();
    // No log under UMConfigure before agreeing shows that the library is not initialised until the
    // user consents.
    assertTrue(ShadowLog.getLogsForTag("UMConfigure").isEmpty());
    shownDialog().findViewById(R.id.user_privacy_ok).performClick();
    assertTrue(data().getBoolean("isAllowed", false));
    // UMeng's init runs now; offline (and without its Android-only asms part) it only logs
    assertFalse(ShadowLog.getLogsForTag("UMConfigure").isEmpty());
    host.pass(1000);
    // At 1 s nothing has opened yet, so the player is not opened right after agreeing.
    assertNull(host.nextStartedActivity());
    awaitAdFlag();
    // With ad stored false, the splash routes to MainActivity rather than to an ad screen.
    assertFalse(data().getBoolean("ad", true));
    host.pass(1500);
    assertOpens(MainActivity.class);
    assertTrue(splash.isFinishing());

    host.launch(); // a later launch asks no more
    assertNull(shownDialog());
    host.pass(2500);
    assertOpens(MainActivity.class);
  }

  @Test
  public void disagreeingKeepsTheUserOnTheSplashUntilTheyAgree() {
    Activity splash = host.launch();
    Dialog agreement = shownDialog();
    // Declining replaces the agreement with a second dialog instead of leaving the splash.
    agreement.findViewById(R.id.user_privacy_none).performClick();
    Dialog unJoin = shownDialog();
    assertNotSame(agreement, unJoin);
    unJoin.onBackPressed(); // the back key leaves the choice open
    assertTrue(unJoin.isShowing());
    host.pass(2500);
    // 2.5 s is past the delay that follows agreeing, so no start here shows that declining alone
    // never opens the player.
    assertNull(host.nextStartedActivity());
    assertFalse(data().getBoolean("isAllowed", false));
    assertFalse(splash.isFinishing());
    // its other button calls System.exit
    unJoin.findViewById(R.id.user_privacy_ok).performClick();
    // The second dialog's OK button stores the same consent as the agreement's.
    assertTrue(data().getBoolean("isAllowed", false));
    host.pass(2500);
    assertOpens(MainActivity.class);
  }

  @Test
  public void startupMigratesOldDenominatorsAndToneNamesOnce() throws ParseException {
    SharedPreferences prefs = host.app.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);
    // Seeds the old forms the startup migrations rewrite: a denominator of 16 and accents stored
    // by tone name.
    prefs.edit().putInt("last_set_time_signature_denominator", 16)
        .putString("metronome_accent_0", "Woodblock").putString("metronome_accent_2", "Cowbell").commit();
    SongSection sixteenths = oldSection(16);
    SongSection fifths = oldSection(5);
    host.launch();
    // Polls for at most five seconds for the flag that marks the denominator migration as done.
    for (int i = 0; i < 50 && !prefs.getBoolean("songsection_denominators_updated", false); i++) {
      host.pass(100);
    }
    // Worked through: a pinned 16 becomes 8, and a pinned 5 becomes 4.
    assertEquals(8, sixteenths.getInt(SongSection.DENOMINATOR));
    assertEquals(4, fifths.getInt(SongSection.DENOMINATOR));
    assertTrue(prefs.getBoolean("songsection_denominators_updated", false));
    assertEquals(8, prefs.getInt("last_set_time_signature_denominator", 0));
    // Tone names become ids, Woodblock → 0 and Cowbell → 3, and the old name keys are removed.
    assertEquals(0, prefs.getInt("metronome_accent_id_0", -1));
    assertEquals(3, prefs.getInt("metronome_accent_id_2", -1));
    assertFalse(prefs.contains("metronome_accent_0"));
    assertTrue(prefs.getBoolean("metronome_tones_updated", false));

    // Old-form values written after both done flags are set must survive the next launch, which
    // shows each migration runs once.
    prefs.edit().putInt("last_set_time_signature_denominator", 5).putString("metronome_accent_1", "Hi-Hat").commit();
    SongSection later = oldSection(16);
    host.launch();
    host.pass(500);
    assertEquals(5, prefs.getInt("last_set_time_signature_denominator", 0));
    assertEquals("Hi-Hat", prefs.getString("metronome_accent_1", ""));
    assertEquals(16, later.getInt(SongSection.DENOMINATOR));
  }

  /** A section pinned as an older install left it, with a denominator the app no longer offers. */
  private static SongSection oldSection(int denominator) throws ParseException {
    SongSection section = new SongSection();
    section.put(SongSection.DENOMINATOR, denominator);
    // pin() puts the section in Parse's local datastore, where the launch's migration updates it.
    section.pin();
    return section;
  }

  @Test
  public void doubleBackOnThePlayerTellsTheServiceAndLeaves() {
    MainActivity main = startMain();
    // The first back press shows a toast and keeps the activity open.
    main.onBackPressed();
    assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
    assertFalse(main.isFinishing());
    main.onBackPressed();
    // The second press starts SBService with the exit action, read here as the next started
    // service, and then finishes.
    Intent told = shadowOf(host.app).getNextStartedService();
    assertEquals("com.fendebex.pulse.ACTION_ACTIVITY_EXITED", told.getAction());
    assertEquals(com.fendebex.pulse.services.SBService.class.getName(), told.getComponent().getClassName());
    assertTrue(main.isFinishing());
  }

  @Test
  public void closingTheRecommendationRevokesConsentAndTheAgreementShownAgainChangesNothing() {
    MainActivity main = startMain();
    // This call shows an AlertDialog whose positive button, after one looper pass, sets isAllowed
    // to false.
    main.onFragmentInteraction(44);
    ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.pass(100); // the dialog hands the click on through the main looper
    assertFalse(data().getBoolean("isAllowed", true));
    assertEquals("关闭成功,退出APP后需要重新授权！", ShadowToast.getTextOfLatestToast());

    // This call shows the agreement again; agreeing there dismisses it but leaves isAllowed false.
    main.onFragmentInteraction(46);
    Dialog agreement = shownDialog();
    agreement.findViewById(R.id.user_privacy_ok).performClick();
    assertFalse(agreement.isShowing());
    assertFalse(data().getBoolean("isAllowed", true));
  }

  private MainActivity startMain() {
    data().edit().putBoolean("isAllowed", true).commit();
    return (MainActivity) host.start(new Intent(host.app, MainActivity.class));
  }

  private SharedPreferences data() {
    return host.app.getSharedPreferences("data", Context.MODE_PRIVATE);
  }

  private static Dialog shownDialog() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /** The splash asks config.example for the ad flag on a thread; unreachable here, it stores false. */
  private void awaitAdFlag() {
    // At most 300 × 100 ms, 30 s of simulated time, stopping as soon as any ad value is stored.
    for (int i = 0; i < 300 && !data().contains("ad"); i++) {
      host.pass(100);
    }
  }

  private void assertOpens(Class<? extends Activity> type) {
    // Compares class names, since the started intent names its component by string.
    assertEquals(type.getName(), host.nextStartedActivity().getComponent().getClassName());
  }
}
