/*
 * Runs whole library flows through AppHost with MainActivity and the activities it starts,
 * checking results in the views and in the Parse local datastore that ParseService fills. start
 * brings the app up on a tall screen and waits for the five default rhythms to be stored. Helpers
 * find rows by exact text, pick popup-menu items, confirm MaterialDialogs and follow each newly
 * started activity. follow records each screen's controller so backToMain can tear those screens
 * down. Taps and reorder drags are built from raw MotionEvents, and each action is followed by
 * host.pass so background saves and queued UI work finish before the checks.
 */
package com.fendebex.pulse.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fendebex.pulse.AppHost;
import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.services.ParseService;
import com.fendebex.pulse.services.SBService;
import com.fendebex.pulse.ui.metronome.MetronomeBaseFragment;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library jobs from the app's start: the Library tab's rhythm library, the song editor, the
 * setlist screens and pickers in SetlistOrSongActivity, and the player's Load page, against the
 * real ParseService local datastore and SBService.
 */
public class LibraryJobsTest extends AppTestBase {

  private AppHost host;
  private MainActivity main;
  /**
   * Controllers of the screens opened through follow, in opening order; backToMain empties the
   * list.
   */
  private final List<ActivityController<?>> opened = new ArrayList<>();

  /** A returning user who agreed to the privacy terms opens the app. */
  private SBService start() throws ParseException {
    RuntimeEnvironment.setQualifiers("w360dp-h1400dp"); // a tall screen shows every row
    host = new AppHost();
    // Marks the privacy terms as accepted before MainActivity starts, as for a returning user.
    host.app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putBoolean("isAllowed", true).commit();
    main = (MainActivity) host.start(new Intent(host.app, MainActivity.class));
    // ParseService seeds the default rhythms in the background on the first start.
    for (int wait = 0; wait < 50 && songCount() < 5; wait++) {
      // Polls at most 50 times until five songs are stored, so the checks do not race the
      // background seeding.
      host.pass(100);
    }
    // The SBService the app started, used for the tempo checks.
    return host.service(SBService.class);
  }

  /** Library tab, then its rhythm library row. */
  private RecyclerView openSongs() {
    // The Library tab's list has the rhythm library as its second row, index 1.
    main.findViewById(R.id.action_library).performClick();
    host.pass(300);
    ((RecyclerView) main.findViewById(R.id.libraryListView)).getChildAt(1).performClick();
    host.pass(800);
    return main.findViewById(R.id.songListView);
  }

  private static View row(RecyclerView list, String text) {
    // Only rows that are laid out are searched, which is why start uses a tall screen.
    for (int i = 0; i < list.getChildCount(); i++) {
      ArrayList<View> found = new ArrayList<>();
      list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
      for (View view : found) {
        // findViewsWithText matches substrings without regard to case, so this exact comparison
        // keeps "Waltz" from matching "Waltz(1)".
        if (((TextView) view).getText().toString().equals(text)) {
          return list.getChildAt(i);
        }
      }
    }
    throw new AssertionError("no row " + text);
  }

  private static List<String> shown(RecyclerView list, int textId) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView text = list.getChildAt(i).findViewById(textId);
      // Rows without that view, such as the setlist screen's name header, are skipped.
      if (text != null) {
        texts.add(text.getText().toString());
      }
    }
    return texts;
  }

  /** Opens the row's (or header's) menu and picks an item. */
  private void menu(View anchor, int item) {
    // The click opens the popup; the latest PopupMenu's listener is then called directly with the
    // item, as a tap on it would.
    anchor.performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    host.pass(300);
  }

  private MaterialDialog dialog() {
    return (MaterialDialog) ShadowDialog.getLatestDialog();
  }

  private void confirm(MaterialDialog dialog) {
    dialog.getActionButton(DialogAction.POSITIVE).performClick();
    host.pass(600);
  }

  /** The activity the app just started, shown. */
  private Activity follow() {
    // Starts the activity the app last asked to launch and records its controller so backToMain
    // can close it.
    Activity next = host.start(host.nextStartedActivity());
    opened.add(host.controller());
    host.pass(600);
    return next;
  }

  /** Android destroys the screens that finished, and the user backs out of the others. */
  private void backToMain() {
    // pause, stop, destroy is the order Android runs when a screen goes away.
    for (ActivityController<?> screen : opened) {
      screen.pause().stop().destroy();
    }
    opened.clear();
  }

  private void addFromActionBar(Activity activity) {
    shadowOf(activity).clickMenuItem(R.id.addAction);
  }

  private static <T extends ParseObject> T stored(Class<T> type, String name) throws ParseException {
    // Returns the first stored object with that name, so a duplicate name could hide a second one;
    // Parse's getFirst throws ParseException when nothing matches.
    return ParseQuery.getQuery(type).fromLocalDatastore().whereEqualTo("name", name).getFirst();
  }

  private static List<String> names(List<Song> songs) {
    List<String> names = new ArrayList<>();
    for (Song song : songs) {
      names.add(song.getName());
    }
    return names;
  }

  private static int songCount() throws ParseException {
    // Counts only the songs in the local datastore, where ParseService seeds them.
    return ParseQuery.getQuery(Song.class).fromLocalDatastore().count();
  }

  @Test
  public void firstStartSeedsTheDefaultRhythmsOnce() throws Exception {
    start();
    // The rhythms_created flag in MY_PREFS records that the defaults were seeded.
    assertTrue(host.app.getSharedPreferences("MY_PREFS", Context.MODE_PRIVATE).getBoolean("rhythms_created", false));
    assertEquals(5, songCount());
    assertEquals(3, stored(Song.class, "Waltz").getSections().get(0).getNumerator());

    // A second start of MainActivity must leave the count at five.
    host.start(new Intent(host.app, MainActivity.class));
    host.pass(800);
    assertEquals(5, songCount());
  }

  @Test
  public void rhythmLibraryListsDeletesAfterConfirmingAndLoadsInTheMetronome() throws Exception {
    SBService service = start();
    RecyclerView songs = openSongs();
    // The five defaults are listed alphabetically.
    assertEquals(Arrays.asList("Basic Drums", "Clave", "Reverse Clave", "Shuffle", "Waltz"),
        shown(songs, R.id.songNameView));

    menu(row(songs, "Clave").findViewById(R.id.moreButton), R.id.delete);
    // The negative button cancels the deletion, and the song stays stored.
    dialog().getActionButton(DialogAction.NEGATIVE).performClick();
    host.pass(500);
    assertEquals(5, songCount());
    menu(row(songs, "Clave").findViewById(R.id.moreButton), R.id.delete);
    confirm(dialog());
    assertEquals(4, songCount());
    assertEquals(Arrays.asList("Basic Drums", "Reverse Clave", "Shuffle", "Waltz"), shown(songs, R.id.songNameView));

    menu(row(songs, "Shuffle").findViewById(R.id.moreButton), R.id.loadInMetronome);
    host.pass(600);
    // Loading switches the preset pager to page 1 and applies Shuffle's stored 80 BPM to the
    // engine.
    assertEquals(1, ((ViewPager) main.findViewById(R.id.presetPager)).getCurrentItem());
    assertEquals(80f, service.BPM, 0f);
  }

  @Test
  public void newRhythmIsEditedLivePrelistenedAndSaved() throws Exception {
    SBService service = start();
    RecyclerView songs = openSongs();
    // The floating action button opens the song editor as a new activity.
    main.findViewById(R.id.fab).performClick();
    Activity editor = follow();

    ((TextView) editor.findViewById(R.id.titleEditView)).setText("Groove");
    ((TextView) editor.findViewById(R.id.bpmEditView)).setText("90");
    // A typed tempo reaches the running SBService at once, before anything is saved.
    assertEquals(90f, service.BPM, 0f);
    ExpandableListView groups = editor.findViewById(R.id.expandableListView);
    // Expands group 3, after which the numerator picker is found in the editor.
    groups.performItemClick(groups.getChildAt(3), 3, 3);
    host.pass(500);
    NumberPicker numerator = editor.findViewById(R.id.numeratorPicker);
    // What the picker does once the user's fling settles on 3.
    ReflectionHelpers.callInstanceMethod(numerator, "setValueInternal",
        ClassParameter.from(int.class, 3), ClassParameter.from(boolean.class, true));
    // The details line begins with the tempo and time signature, "90 | 3/4 |", so both edits are
    // live in the editor.
    assertTrue(((TextView) editor.findViewById(R.id.detailsView)).getText().toString().startsWith("90 | 3/4 |"));

    View play = editor.findViewById(R.id.playButton);
    // Play prelistens the new rhythm on the native engine, and a second click stops it.
    play.performClick();
    assertTrue(MetronomeBaseFragment.nativeGetMetronomeState());
    play.performClick();
    assertFalse(MetronomeBaseFragment.nativeGetMetronomeState());

    editor.findViewById(R.id.okButton).performClick();
    host.pass(600);
    // OK saves and closes the editor; the song then reads back with both edits and appears in the
    // library list.
    assertTrue(editor.isFinishing());
    Song saved = stored(Song.class, "Groove");
    assertEquals(90f, saved.getSections().get(0).getBpm(), 0f);
    assertEquals(3, saved.getSections().get(0).getNumerator());
    assertTrue(shown(songs, R.id.songNameView).contains("Groove"));
  }

  @Test
  public void savingATakenNameAddsANumberAndEditingKeepsTheSong() throws Exception {
    start();
    RecyclerView songs = openSongs();
    main.findViewById(R.id.fab).performClick();
    Activity editor = follow();
    ((TextView) editor.findViewById(R.id.titleEditView)).setText("Waltz");
    // Saving under the taken name "Waltz" stores the new song as "Waltz(1)", at 120 BPM because no
    // tempo was typed.
    editor.findViewById(R.id.okButton).performClick();
    host.pass(600);
    assertEquals(120f, stored(Song.class, "Waltz(1)").getSections().get(0).getBpm(), 0f);

    menu(row(songs, "Waltz(1)").findViewById(R.id.moreButton), R.id.edit);
    editor = follow();
    assertEquals("Waltz(1)", ((TextView) editor.findViewById(R.id.titleEditView)).getText().toString());
    ((TextView) editor.findViewById(R.id.bpmEditView)).setText("100");
    editor.findViewById(R.id.okButton).performClick();
    host.pass(600);
    // Still six songs: editing overwrites Waltz(1) instead of saving a copy.
    assertEquals(6, songCount());
    assertEquals(100f, stored(Song.class, "Waltz(1)").getSections().get(0).getBpm(), 0f);
  }

  @Test
  public void setlistScreenRenamesReordersAndRemovesSongs() throws Exception {
    start();
    Setlist gig = new Setlist();
    gig.setName("Gig");
    gig.setSongs(new ArrayList<>(Arrays.asList(stored(Song.class, "Basic Drums"),
        stored(Song.class, "Clave"), stored(Song.class, "Waltz"))));
    // Pinned straight into the local datastore, which the setlist screens read from.
    gig.pin();
    // The setlist library row of the Library tab is hidden; this is the screen it opens.
    main.onFragmentInteraction(32);
    host.pass(800);
    RecyclerView setlists = main.findViewById(R.id.setlistsView);
    tap(row(setlists, "Gig"));
    RecyclerView detail = main.findViewById(R.id.songsView);
    assertEquals(Arrays.asList("Basic Drums", "Clave", "Waltz"), shown(detail, R.id.songNameView));

    // Row 0 is the header with the setlist's name, and its menu renames the setlist through an
    // input dialog.
    menu(detail.getChildAt(0).findViewById(R.id.moreButton), R.id.changeName);
    dialog().getInputEditText().setText("Live");
    confirm(dialog());
    assertEquals("Live", ((TextView) detail.getChildAt(0).findViewById(R.id.setlistNameView)).getText().toString());

    View handle = row(detail, "Basic Drums").findViewById(R.id.reorderImage);
    // Drags Basic Drums' handle to 10 px below Clave's row, giving the order Clave, Basic Drums,
    // Waltz.
    drag(detail, handle, row(detail, "Clave").getBottom() + 10);
    // Removing Waltz leaves two songs, and the stored setlist, now named Live, keeps the screen's
    // order.
    menu(row(detail, "Waltz").findViewById(R.id.moreButton), R.id.remove);
    assertEquals(Arrays.asList("Clave", "Basic Drums"), shown(detail, R.id.songNameView));
    assertEquals(Arrays.asList("Clave", "Basic Drums"), names(stored(Setlist.class, "Live").getSongs()));
  }

  @Test
  public void newSetlistGetsPickedSongsAndASongIsAddedToIt() throws Exception {
    start();
    RecyclerView songs = openSongs();
    // addToAList opens a setlist picker; its add action opens the new-setlist screen, whose own
    // add action opens a song picker.
    menu(row(songs, "Waltz").findViewById(R.id.moreButton), R.id.addToAList);
    Activity picker = follow();
    addFromActionBar(picker);
    Activity newSetlist = follow();
    ((TextView) newSetlist.findViewById(R.id.editNameView)).setText("Gig");
    addFromActionBar(newSetlist);
    Activity songPicker = follow();
    RecyclerView choices = songPicker.findViewById(R.id.libraryListView);
    // The picks keep this order in the setlist: Shuffle, then Clave. Waltz, the song the flow
    // started from, is not added.
    row(choices, "Shuffle").performClick();
    row(choices, "Clave").performClick();
    host.pass(300);
    // The snackbar's action confirms the picks and closes the song picker.
    songPicker.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    host.pass(500);
    assertTrue(songPicker.isFinishing());
    newSetlist.findViewById(R.id.okButton).performClick();
    host.pass(600);
    assertEquals(Arrays.asList("Shuffle", "Clave"), names(stored(Setlist.class, "Gig").getSongs()));

    // Tears down the first round's screens before the second round starts from the library list
    // again.
    backToMain();
    menu(row(songs, "Waltz").findViewById(R.id.moreButton), R.id.addToAList);
    picker = follow();
    // The picker survives being recreated: the row tap afterwards still adds Waltz to Gig.
    picker = (Activity) host.controller().recreate().get(); // the screen is turned first
    host.pass(600);
    // Tapping an existing setlist appends the song at its end and closes the picker.
    row((RecyclerView) picker.findViewById(R.id.setlistsView), "Gig").performClick();
    host.pass(600);
    assertTrue(picker.isFinishing());
    assertEquals(Arrays.asList("Shuffle", "Clave", "Waltz"), names(stored(Setlist.class, "Gig").getSongs()));

    // A new setlist whose name is cleared is saved under the placeholder name.
    backToMain();
    menu(row(songs, "Waltz").findViewById(R.id.moreButton), R.id.addToAList);
    picker = follow();
    addFromActionBar(picker);
    newSetlist = follow();
    ((TextView) newSetlist.findViewById(R.id.editNameView)).setText("");
    newSetlist.findViewById(R.id.okButton).performClick();
    host.pass(600);
    // A cleared name field saves the setlist as "New setlist".
    assertEquals(1, ParseQuery.getQuery(Setlist.class).fromLocalDatastore().whereEqualTo("name", "New setlist").count());

    // A second setlist under a taken name is stored under a numbered one.
    Setlist again = new Setlist();
    again.setName("Gig");
    // Saved through ParseService directly: the taken name becomes "Gig(1)" and the unset author is
    // stored as "unknown author".
    host.service(ParseService.class).saveSetlistLocally(again);
    host.pass(600);
    assertEquals("unknown author", stored(Setlist.class, "Gig(1)").getAuthor());
  }

  @Test
  public void loadPageLoadsASetlistStepsThroughItAndSavesEdits() throws Exception {
    SBService service = start();
    Setlist gig = new Setlist();
    gig.setName("Gig");
    gig.setSongs(new ArrayList<>(Arrays.asList(stored(Song.class, "Basic Drums"), stored(Song.class, "Clave"))));
    gig.pin();
    // The player is built again when its tab is chosen, and then counts the stored setlists.
    main.findViewById(R.id.action_library).performClick();
    host.pass(300);
    main.findViewById(R.id.action_player).performClick();
    host.pass(500);

    // The header's menu opens the setlist picker for the Load page.
    menu(main.findViewById(R.id.headerView), R.id.loadSetlist);
    Activity picker = follow();
    row((RecyclerView) picker.findViewById(R.id.setlistsView), "Gig").performClick();
    host.pass(600);
    assertEquals(1, ((ViewPager) main.findViewById(R.id.presetPager)).getCurrentItem());
    assertEquals("Setlist Gig", ((TextView) main.findViewById(R.id.headerTextView)).getText().toString());
    // The first song, Basic Drums, plays at 160 BPM; next moves to Clave at 140, and previous goes
    // back.
    assertEquals(160f, service.BPM, 0f);
    main.findViewById(R.id.nextButton).performClick();
    host.pass(600);
    assertEquals(140f, service.BPM, 0f);
    main.findViewById(R.id.previousButton).performClick();
    host.pass(600);
    assertEquals(160f, service.BPM, 0f);

    TextView bpm = main.findViewById(R.id.bpmValueView);
    bpm.setText("150");
    // Enter takes the typed tempo as a change that is not yet stored, which makes tempBPMView
    // appear.
    bpm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    assertEquals(View.VISIBLE, main.findViewById(R.id.tempBPMView).getVisibility());
    main.findViewById(R.id.tempBPMView).performClick();
    // Confirming the dialog from tempBPMView writes 150 into Basic Drums' stored first section.
    confirm(dialog());
    assertEquals(150f, stored(Song.class, "Basic Drums").getSections().get(0).getBpm(), 0f);

    // Loading a single rhythm replaces the setlist: the header reads "Rhythm" and Shuffle's 80 BPM
    // applies.
    menu(main.findViewById(R.id.headerView), R.id.loadRhythm);
    picker = follow();
    row((RecyclerView) picker.findViewById(R.id.libraryListView), "Shuffle").performClick();
    host.pass(600);
    assertEquals("Rhythm", ((TextView) main.findViewById(R.id.headerTextView)).getText().toString());
    assertEquals(80f, service.BPM, 0f);
  }

  /** A finger tap: down, up, then the double-tap timeout passes. */
  private void tap(View view) {
    // Down and up come at the same point, so the list sees a tap rather than a move.
    touch(view, MotionEvent.ACTION_DOWN, 10, 10);
    touch(view, MotionEvent.ACTION_UP, 10, 10);
    host.pass(800);
  }

  /** Holds the handle and moves the finger to y in the list, then lets go. */
  private void drag(RecyclerView list, View handle, float y) {
    // The row is the handle's parent, so the row's top is added to turn handle coordinates into
    // list coordinates.
    View row = (View) handle.getParent();
    // Five pixels into the handle, both across and down, so the down event lands on it.
    float x = handle.getLeft() + 5;
    float startY = row.getTop() + handle.getTop() + 5;
    touch(list, MotionEvent.ACTION_DOWN, x, startY);
    for (int step = 1; step <= 10; step++) {
      // Ten equal steps from the start to y; for example, from 50 to 150 the finger passes 60, 70,
      // and so on up to 150, with time passed after each step so the drag can follow.
      touch(list, MotionEvent.ACTION_MOVE, x, startY + (y - startY) * step / 10);
      host.pass(20);
    }
    touch(list, MotionEvent.ACTION_UP, x, y);
    host.pass(600);
  }

  private static void touch(View view, int action, float x, float y) {
    long now = android.os.SystemClock.uptimeMillis();
    // Each event is obtained fresh and dispatched straight to the given view, with down time and
    // event time both taken from the uptime clock.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }
}
