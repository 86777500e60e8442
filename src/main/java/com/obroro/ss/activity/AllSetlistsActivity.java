/*
 * Lists the setlists kept in the Parse local datastore in a drag-sortable list, with an
 * empty-state view shown when there are none. onCreate first counts the stored setlists and, only
 * if the count is above zero, fetches them ordered by "position" with their songs included and
 * hands a copy to the adapter. While the activity lives it is registered on the default EventBus,
 * so NewSetlistEvent and DeleteSetlistEvent insert or remove adapter rows. Row taps and menu
 * choices post sticky setlist events and, when mListener is set, report an interaction code. The
 * adapter reports back through onListIsEmpty, which toggles the empty view.
 */
package com.obroro.ss.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.interfaces.SimpleItemTouchHelperCallback;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.setlists.SetlistListAdapter;
import com.fendebex.pulse.ui.library.setlists.SetlistsLoader;
import com.fendebex.pulse.ui.library.setlists.eventbus.DeleteSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.LoadSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.NewSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.SetlistEvent;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SharedPreferencesUtils;
import com.obroro.ss.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AllSetlistsActivity extends AppCompatActivity implements SetlistListAdapter.AdapterListener, LoaderManager.LoaderCallbacks<List<Setlist>> {
    /**
     * Bundle key for the has-setlists flag; onCreate reads the same key written as a literal
     * string.
     */
    private static final String HAS_SETLISTS = "has_setlists";
    private static final int THE_LOADER = 1;
    LinearLayout emptyView;
    /**
     * Kept so onSongsRearranged can start a drag; it is attached to the recycler view in onCreate.
     */
    private ItemTouchHelper mItemTouchHelper;
    private OnFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    SetlistListAdapter setlistListAdapter;
    /**
     * True while the adapter holds rows; restored from saved state in onCreate and then kept
     * current by onListIsEmpty.
     */
    private boolean hasSetlists = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_setlists);
        ScreenUtils.setStatusBarTransparent(getWindow());
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers run only while
        // the activity exists.
        EventBus.getDefault().register(this);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(getResources().getString(R.string.LIBRARY_CELL_SETLIST_LIBRARY));
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.setlistsView);
        this.emptyView = (LinearLayout) findViewById(R.id.emptyView);
        this.recyclerView.setHasFixedSize(true);
        // The adapter starts with an empty list; rows arrive later from the background query or
        // the loader.
        this.setlistListAdapter = new SetlistListAdapter(this, new ArrayList(), false);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The touch callback wraps the adapter, so drag and swipe gestures are handled by the
        // adapter's own methods.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(this.setlistListAdapter));
        this.mItemTouchHelper = itemTouchHelper;
        itemTouchHelper.attachToRecyclerView(this.recyclerView);
        this.recyclerView.addItemDecoration(new DividerDecoration(this));
        this.recyclerView.setAdapter(this.setlistListAdapter);
        // With no saved state, such as on a first launch, the flag starts false.
        this.hasSetlists = savedInstanceState != null && savedInstanceState.getBoolean("has_setlists");
        ParseQuery query = ParseQuery.getQuery(Setlist.class);
        query.fromLocalDatastore();
        // Counting first means the heavier query with included songs runs only when at least one
        // setlist exists; on a count error neither the list nor the empty view changes.
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                if (e == null) {
                    if (i > 0) {
                        ParseQuery query2 = ParseQuery.getQuery(Setlist.class);
                        // Sorting by "position" makes the rows appear in their stored order.
                        query2.orderByAscending("position");
                        query2.fromLocalDatastore();
                        query2.include("songs");
                        query2.findInBackground(new FindCallback<Setlist>() {
                            @Override
                            public void done(List<Setlist> list, ParseException e2) {
                                if (e2 == null) {
                                    // A new ArrayList is passed so later adapter inserts and
                                    // removals do not change the list returned by the query; on a
                                    // query error the adapter stays empty.
                                    AllSetlistsActivity.this.setlistListAdapter.setData(new ArrayList(list));
                                }
                            }
                        });
                        // Returning here skips the empty view, which is reached only when the
                        // count is zero without an error.
                        return;
                    }
                    AllSetlistsActivity.this.emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AllSetlistsActivity.this, SetlistOrSongActivity.class);
                // Same intent as the add menu action in onOptionsItemSelected.
                intent.setAction("com.fendebex.pulse.ACTION_NEW_SETLIST");
                AllSetlistsActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the add action is handled; any other item returns false without calling super.
        if (menuItem.getItemId() != R.id.addAction) {
            return false;
        }
        Intent intent = new Intent(this, SetlistOrSongActivity.class);
        intent.setAction("com.fendebex.pulse.ACTION_NEW_SETLIST");
        startActivity(intent);
        return true;
    }

    @Override
    public void onSongsRearranged(RecyclerView.ViewHolder viewHolder) {
        // Lets the adapter start a drag on the given row from its own touch handling, outside the
        // long-press gesture.
        this.mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onRowClicked(final Setlist setlist, int i) {
        // Posted sticky so a subscriber that registers later still receives this setlist; code 36
        // is sent only if a listener is set.
        EventBus.getDefault().postSticky(new SetlistEvent(setlist));
        if (this.mListener != null) {
            this.mListener.onFragmentInteraction(36);
        }
    }

    @Override
    public void onRowDoubleClicked(Object obj, int i) {
        // The cast relies on the adapter passing a Setlist as the row object.
        loadInMetronome((Setlist) obj);
    }

    @Override
    public void onMoreButtonClicked(View view, final Setlist setlist, int i) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.menu_all_setlists_row, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                // Edit is consumed with no action, "load in metronome" loads the setlist, and any
                // other item returns false; delete falls through to the confirmation dialog below.
                if (itemId != R.id.delete) {
                    if (itemId == R.id.edit) {
                        return true;
                    }
                    if (itemId != R.id.loadInMetronome) {
                        return false;
                    }
                    AllSetlistsActivity.this.loadInMetronome(setlist);
                    return true;
                }
                AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(AllSetlistsActivity.this);
                // The message quotes the setlist's name, for example: Do you want to delete "Gig"
                // ?
                builder.setMessage("Do you want to delete \"" + setlist.getName() + "\" ?");
                builder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i2) {
                    }
                });
                builder.create().show();
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onListIsEmpty(boolean z) {
        // z is true when the adapter's list is empty, so the flag is its negation.
        this.hasSetlists = !z;
        if (z) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<List<Setlist>> onCreateLoader(int i, Bundle bundle) {
        // The id and bundle are not used; every request gets a new SetlistsLoader.
        return new SetlistsLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<Setlist>> loader, List<Setlist> list) {
        // Copied for the same reason as the query result in onCreate.
        this.setlistListAdapter.setData(new ArrayList(list));
    }

    @Override
    public void onLoaderReset(Loader<List<Setlist>> loader) {
        // Detaches the adapter so the list stops showing data from the reset loader.
        this.recyclerView.setAdapter(null);
    }

    @Subscribe
    public void onEvent(NewSetlistEvent newSetlistEvent) {
        LinearLayout linearLayout = this.emptyView;
        // A visibility of 0 is View.VISIBLE; the empty view is hidden before the new row is
        // inserted.
        if (linearLayout != null && linearLayout.getVisibility() == 0) {
            this.emptyView.setVisibility(View.GONE);
        }
        this.setlistListAdapter.insert(newSetlistEvent.setlist);
        // Counts a created setlist toward the app-review prompt, as the helper's name says, only
        // when that prompt is enabled.
        SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(this, "setlist_successfully_created");
    }

    @Subscribe
    public void onEvent(DeleteSetlistEvent deleteSetlistEvent) {
        // The event's position must be a valid index in the adapter's current list.
        this.setlistListAdapter.removeAt(deleteSetlistEvent.position);
    }

    private void loadInMetronome(Setlist setlist) {
        // Resets the selection to the first song before wrapping the setlist, so loading always
        // starts at index 0.
        setlist.setSelectedIndex(0);
        LoadedParseSetlist loadedParseSetlist = new LoadedParseSetlist();
        loadedParseSetlist.setSetList(setlist);
        // Sticky so the metronome side receives the setlist even if it subscribes after this post.
        EventBus.getDefault().postSticky(new LoadSetlistEvent(loadedParseSetlist, true));
        this.mListener.onFragmentInteraction(0);
    }
}
