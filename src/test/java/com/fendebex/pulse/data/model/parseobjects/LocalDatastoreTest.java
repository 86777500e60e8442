package com.fendebex.pulse.data.model.parseobjects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.ui.base.App;
import com.fendebex.pulse.utilities.RhythmUtilities;
import com.parse.Parse;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The loaded setlist is pinned and read back after a restart, as LoadFragment restores it. */
public class LocalDatastoreTest extends AppTestBase {

  @Test
  public void loadedSetlistReadsBackAfterARestart() throws Exception {
    List<Song> defaults = RhythmUtilities.createDefaultRhythms();
    defaults.get(3).getSections().get(0).setBpm(120.25f);
    Setlist setlist = new Setlist();
    setlist.setName("Gig");
    setlist.setSongs(new ArrayList<>(defaults.subList(3, 5)));
    LoadedParseSetlist loaded = new LoadedParseSetlist();
    loaded.setSetList(setlist);
    loaded.pin();

    restartParse();
    // LoadFragment's restore: the songs and the setlist come with it, each section is fetched.
    loaded = ParseQuery.getQuery(LoadedParseSetlist.class).fromLocalDatastore()
        .include("songs").include("setlist").getFirst();
    SongSection section = loaded.getSelectedSong().getSections().get(0);
    section.fetchFromLocalDatastore();
    assertEquals("Gig", loaded.getName());
    assertEquals("[Waltz, Shuffle]", loaded.getSongs().toString());
    assertEquals(3, section.getNumerator());
    assertEquals(120.2f, section.getBpm(), 0f);
    assertArrayEquals(new int[] {2, 1, 1}, section.getAccentsArray());
    assertArrayEquals(new int[] {1, 1, 1}, section.getSubdivisionsArray());
  }

  /** A new process: Parse forgets the objects in memory and App sets it up again. */
  private static void restartParse() throws Exception {
    Method destroy = Parse.class.getDeclaredMethod("destroy");
    destroy.setAccessible(true);
    destroy.invoke(null);
    Method initialize = App.class.getDeclaredMethod("initializeParse");
    initialize.setAccessible(true);
    initialize.invoke(RuntimeEnvironment.getApplication());
  }
}
