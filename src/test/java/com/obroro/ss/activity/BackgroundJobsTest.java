/*
 * Starts MainActivity through AppHost with no server reachable, then checks what its background
 * work leaves behind. It looks at shared preferences, Parse's local datastore, dialogs and the
 * started service. Each test seeds MY_PREFS and starts the activity through startMain, which first
 * marks consent in the data file. It then passes simulated time with host.pass in bounded polling
 * loops until the expected effect shows. Parse's initial retry delay is set to 1 ms before each
 * test and to 1000 ms after it, so failing requests end within the polled time.
 */
package com.obroro.ss.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.pulse.AppHost;
import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.utilities.marketing.PromotionManager;
import com.fendebex.pulse.utilities.sbpulse.eventbus.AppUpdateRequiredEvent;
import com.obroro.ss.discover.repository.datasource.DiscoverMockDataSource;
import com.obroro.ss.discover.repository.datasource.DiscoverParseResultListener;
import com.obroro.ss.discover.repository.model.DiscoverCard;
import com.obroro.ss.discover.repository.model.DiscoverCardContent;
import com.obroro.ss.discover.repository.model.DiscoverCardContentImageLocalizedData;
import com.parse.ParseException;
import com.parse.ParseQuery;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs MainActivity starts with no screen of their own, on a phone that reaches neither the
 * Parse server nor the update server.
 */
public class BackgroundJobsTest extends AppTestBase {

  /**
   * JUnit builds a new instance per test, so each test gets a fresh AppHost; prefs is that host
   * app's MY_PREFS file, which the tests seed and inspect.
   */
  private final AppHost host = new AppHost();
  private final SharedPreferences prefs = host.app.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE);

  /** Parse retries an unreachable server for about 15 s; here its retries follow at once. */
  @Before
  public void parseGivesUpAtOnce() throws Exception {
    retryDelay(1);
  }

  @After
  public void parseRetriesAsUsual() throws Exception {
    // The delay is a static setting that lasts for the whole JVM, so it is set back after every
    // test for the tests that follow.
    retryDelay(1000);
  }

  @Test
  public void offlineTheCampaignCheckKeepsItsStateAndPinsTheCampaignCardsTexts() throws Exception {
    // a campaign an earlier online start loaded yesterday, and the state it left
    prefs.edit().putString("active_campaign_name", "Pulse 40% Discount")
        .putLong("active_campaign_time_date", System.currentTimeMillis()).putInt("kickstarter_campaign_state", 1).commit();
    startMain();
    List<DiscoverCardContentImageLocalizedData> pinned = new ArrayList<>();
    // Polls at most 50 × 100 ms, five seconds of simulated time, and stops as soon as any
    // localized card text is pinned.
    for (int i = 0; i < 50 && pinned.isEmpty(); i++) {
      host.pass(100);
      pinned = ParseQuery.getQuery(DiscoverCardContentImageLocalizedData.class).fromLocalDatastore().find();
    }
    // The stored state 1 must come through the offline start unchanged.
    assertEquals(1, prefs.getInt("kickstarter_campaign_state", 0));
    assertTrue(pinned.stream().anyMatch(text -> "Promotion campaign 1".equals(text.getTitle())));
  }

  @Test
  public void theSeededDiscoverCardsAreLoadedOnceWithTheirTexts() {
    prefs.edit().putInt("kickstarter_campaign_state", 1).commit();
    startMain();
    // Waits at most five simulated seconds for the seeded discover data to record version 5.
    for (int i = 0; i < 50 && prefs.getInt("discover_section_dummy_data_version", 0) != 5; i++) {
      host.pass(100);
    }
    host.pass(500); // the texts are pinned after their cards
    List<ArrayList<DiscoverCard>> loaded = new ArrayList<>();
    // Reads the seeded cards back through the data source; success adds the list to loaded and any
    // error fails the test, so loaded must hold exactly one delivery.
    new DiscoverMockDataSource(host.app).fetchData(new DiscoverParseResultListener() {
      @Override public void success(ArrayList<DiscoverCard> cards) {
        loaded.add(cards);
      }

      @Override public void error(ParseException e) {
        throw new AssertionError(e);
      }
    });
    host.pass(1000);
    assertEquals(1, loaded.size());
    assertEquals(1, loaded.get(0).size());
    List<DiscoverCardContent> contents = loaded.get(0).get(0).getSections();
    // The single seeded card has four sections, and each must come with its localized data
    // attached.
    assertEquals(4, contents.size());
    assertTrue(contents.stream().allMatch(content -> content.getLocalizedData() != null));
  }

  @Test
  public void withNothingToFetchThePromotionListenerHearsNullOnce() {
    startMain();
    List<Object> loaded = new ArrayList<>();
    // The listener is loaded::add, so every delivery, null included, adds one element.
    PromotionManager.INSTANCE.fetchAllPromotionalContent(true, false, loaded::add, false, "");
    for (int i = 0; i < 50 && loaded.isEmpty(); i++) {
      host.pass(100);
    }
    // The extra 500 ms after the first delivery gives a second one time to arrive, so the size
    // check below catches duplicates.
    host.pass(500);
    assertEquals(1, loaded.size());
    assertNull(loaded.get(0));
    assertFalse(prefs.contains("lastShownPromotionCampaign"));
  }

  @Test
  public void offlineNoUpdateIsOfferedAndARequiredUpdateBlocksUntilAnswered() {
    startMain();
    host.pass(1500);
    // A null latest dialog means none was created during the 1.5 s, not just that none is showing.
    assertNull(ShadowDialog.getLatestDialog());

    // The dialog is read at once after posting, with no time passed, so it must be shown
    // synchronously from the event.
    EventBus.getDefault().post(new AppUpdateRequiredEvent());
    MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("App update necessary", dialog.getTitleView().getText().toString());
    // Not cancelable: back or a tap outside cannot dismiss it, so the user has to answer through a
    // button.
    assertFalse(shadowOf((Dialog) dialog).isCancelable());
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void countInSwitchedOnBeforeTheStartIsTakenUpByTheService() {
    // The flag is stored before the activity starts; 400 ms later the running SBService must
    // report onCountInEnabledAsked.
    prefs.edit().putBoolean("metronome_count_in_enabled", true).commit();
    startMain();
    host.pass(400);
    assertTrue(host.service(SBService.class).onCountInEnabledAsked());
  }

  private void startMain() {
    // isAllowed in the data file is the consent flag that agreeing stores; setting it starts
    // MainActivity as it would for a user who has already agreed.
    host.app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("isAllowed", true).commit();
    host.start(new Intent(host.app, MainActivity.class));
  }

  private static void retryDelay(long millis) throws Exception {
    // The method is looked up by name and made accessible before the call; the null target invokes
    // it as a static method.
    Method set = Class.forName("com.parse.ParseRequest").getDeclaredMethod("setDefaultInitialRetryDelay", long.class);
    set.setAccessible(true);
    set.invoke(null, millis);
  }
}
