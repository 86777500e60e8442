/*
 * Pins three unsaved setlists, A, B and C at positions 0 to 2, into the Parse local datastore and
 * loads them through SetlistsLoader. It then drags the first row one place down in a
 * SetlistListAdapter and drops it. The store is written in the background, so the test reads the
 * datastore's SQLite file directly until the rows carry the new positions. Only then does it check
 * that a fresh loader returns the same order.
 */
package com.fendebex.pulse.ui.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.AppTestBase;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.ui.library.setlists.SetlistListAdapter;
import com.fendebex.pulse.ui.library.setlists.SetlistsLoader;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

/** A dragged setlist order is stored in the local datastore, and the setlists loader reads it back. */
public class LibraryLoadersTest extends AppTestBase {

  /**
   * Robolectric's application context, used both to build the loaders and to find the datastore's
   * database file.
   */
  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void droppingADraggedSetlistStoresTheNewOrder() throws Exception {
    // storedOrder sorts by these positions, not by pin order, so each setlist needs a distinct
    // one.
    ParseObject.pinAll(Arrays.asList(setlist("A", 0), setlist("B", 1), setlist("C", 2)));
    List<Setlist> loaded = new SetlistsLoader(context).loadInBackground();
    assertEquals("[A, B, C]", names(loaded));

    SetlistListAdapter adapter = new SetlistListAdapter(new NoListener(), new ArrayList<>(loaded), false);
    // Moving index 0 to index 1 swaps the first two rows, so A and B trade places and the expected
    // order becomes B, A, C; onItemDropped then starts the save that the loop below waits for.
    adapter.onItemMove(0, 1);
    adapter.onItemDropped();

    // The pin runs in the background: wait until the stored rows hold the new positions.
    long end = System.currentTimeMillis() + 5000;
    // Checks every 20 ms for at most 5000 ms; the loop can end with the old order still stored,
    // and the assertion below then reports it.
    while (!storedOrder().equals("[B, A, C]") && System.currentTimeMillis() < end) {
      Thread.sleep(20);
    }
    assertEquals("[B, A, C]", storedOrder());
    assertEquals("[B, A, C]", names(new SetlistsLoader(context).loadInBackground()));
  }

  private static Setlist setlist(String name, int position) {
    Setlist setlist = new Setlist();
    setlist.setName(name);
    setlist.setPosition(position);
    return setlist;
  }

  private static String names(List<Setlist> setlists) {
    List<String> names = new ArrayList<>();
    for (Setlist setlist : setlists) {
      names.add(setlist.getName());
    }
    return names.toString();
  }

  /** The setlist names ordered by the position saved in the local datastore's rows. */
  private String storedOrder() throws Exception {
    // Keyed by position, so the names come out in ascending position order; two rows with the same
    // position would leave only the later one.
    TreeMap<Integer, String> byPosition = new TreeMap<>();
    SQLiteDatabase db = SQLiteDatabase.openDatabase(
        context.getDatabasePath("ParseOfflineStore").getPath(), null, SQLiteDatabase.OPEN_READONLY);
    try (Cursor cursor = db.rawQuery("SELECT json FROM ParseObjects WHERE className = ?",
        new String[] {"Setlist"})) {
      while (cursor.moveToNext()) {
        // An object never saved to a server keeps its fields in its pending operations.
        JSONArray operations = new JSONObject(cursor.getString(0)).getJSONArray("__operations");
        // The last operation is taken as the current state; it must hold both position and name,
        // or the JSON getters throw and the test errors.
        JSONObject latest = operations.getJSONObject(operations.length() - 1);
        byPosition.put(latest.getInt("position"), latest.getString("name"));
      }
    } finally {
      db.close();
    }
    return byPosition.values().toString();
  }

  /**
   * A listener whose callbacks all do nothing, so the adapter can be driven without any UI
   * reacting.
   */
  private static class NoListener implements SetlistListAdapter.AdapterListener {
    @Override public void onRowClicked(Setlist setlist, int position) { }
    @Override public void onRowDoubleClicked(Object setlist, int position) { }
    @Override public void onMoreButtonClicked(View view, Setlist setlist, int position) { }
    @Override public void onListIsEmpty(boolean isEmpty) { }
    @Override public void onSongsRearranged(RecyclerView.ViewHolder holder) { }
  }
}
