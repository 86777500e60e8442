/*
 * Shows the saved setlists and closes its host activity once one is tapped, working in one of two
 * modes set by the load argument. In add mode it registers with EventBus for the sticky
 * AddToSetlistEvent and keeps that event's song. A tap then adds the song to the tapped setlist
 * through the host's parse service and clears the sticky event. In load mode a tap instead posts a
 * sticky LoadSetlistEvent for that setlist. Setlists come from a SetlistsLoader restarted in
 * onCreateView and reach the list in onLoadFinished, and the action bar's add item opens
 * SetlistOrSongActivity to create a new setlist.
 */
package com.fendebex.pulse.ui.library.setlists;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.ui.common.interfaces.SimpleItemTouchHelperCallback;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.setlists.eventbus.AddToSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.LoadSetlistEvent;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Serves as its own adapter listener and loader callback, so row taps and load results both arrive
 * here.
 */
public class SetlistPickerFragment extends Fragment implements
    SetlistListAdapter.AdapterListener, LoaderManager.LoaderCallbacks<List<Setlist>> {

    /**
     * Argument key under which newInstance stores the mode flag that onCreate reads back.
     */
    private final static String LOAD = "load";
    /**
     * Loader id; restarting under the same id replaces any earlier load with that id.
     */
    private final static int THE_LOADER = 1;

    SetlistListAdapter setlistListAdapter;

    private Song song;
    /**
     * True picks a setlist to load, false adds the song from AddToSetlistEvent; it decides both
     * the EventBus registration and the branch taken on a row tap.
     */
    private boolean load = false;

    private RecyclerView recyclerView;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Build through this rather than the constructor, because onCreate reads the mode from the
     * arguments bundle set here.
     */
    public static SetlistPickerFragment newInstance(boolean load) {
        SetlistPickerFragment fragment = new SetlistPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean(LOAD, load);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the arguments bundle that newInstance sets.
        this.load = getArguments().getBoolean(LOAD);
        // The action bar's add item creates a setlist to pick.
        setHasOptionsMenu(true);

        // Only add mode listens for AddToSetlistEvent; onDestroy unregisters under the same
        // condition, so register and unregister stay paired.
        if(!load) {
            EventBus.getDefault().register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_all_setlists, container, false);

        recyclerView = parent.findViewById(R.id.setlistsView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // forceLoad makes the loader start work now; its result arrives in onLoadFinished.
        if (isAdded()) {
            getLoaderManager().restartLoader(THE_LOADER, null, this).forceLoad();
        }

        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        // An empty adapter is attached straight away, so the list has an adapter before the loader
        // delivers.
        recyclerView.setAdapter(new SetlistListAdapter(this, new ArrayList<Setlist>(), true));

        FloatingActionButton fab = parent.findViewById(R.id.fab);
        // The shared layout's floating button is hidden; new setlists come from the menu item
        // instead.
        fab.setVisibility(View.GONE);

        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(!load) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.addAction) {
            Intent intent = new Intent(getActivity(), SetlistOrSongActivity.class);
            intent.setAction("com.fendebex.pulse.ACTION_NEW_SETLIST");
            startActivity(intent);
            return true;
        }
        // Other items are left unhandled so the host or other fragments can act on them.
        return false;
    }

    @Override
    public void onRowClicked(Setlist object, int index) {

        // Add mode wraps the song kept from the sticky event in a one-item list; the host must be
        // a SetlistOrSongActivity for the cast to succeed.
        if (!load) {
            ArrayList<Song> songs = new ArrayList<>();
            songs.add(song);
            ((SetlistOrSongActivity)getActivity()).getParseService().addToSetlist(object, songs, false);
            // Clearing the sticky event after the add keeps a later picker from receiving the same
            // song.
            EventBus.getDefault().removeStickyEvent(AddToSetlistEvent.class);
        } else {
            // Load mode wraps the tapped setlist with its first song selected and posts it sticky,
            // so a subscriber that registers later still receives it.
            LoadedParseSetlist setlist = new LoadedParseSetlist();
            setlist.setSetList(object);
            setlist.setSelectedIndex(0);
            EventBus.getDefault().postSticky(new LoadSetlistEvent(setlist, true));
        }

        // Both modes close the picker after a single pick.
        getActivity().finish();
    }

    @Override
    public void onRowDoubleClicked(Object object, int index) { }

    @Override
    public void onListIsEmpty(boolean empty) { }

    @Override
    public void onSongsRearranged(RecyclerView.ViewHolder holder) {
        // mItemTouchHelper is only assigned when onLoadFinished builds its own adapter.
        mItemTouchHelper.startDrag(holder);
    }

    @Override
    public void onMoreButtonClicked(View view, Setlist setlist,int index) { }

    @Override
    public Loader<List<Setlist>> onCreateLoader(int id, Bundle data) {
        return new SetlistsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Setlist>> loader, List<Setlist> data) {
        // With no adapter, builds one over a copy of the data and attaches a drag helper to it;
        // otherwise inserts each loaded setlist into the existing adapter, one at a time.
        if(recyclerView.getAdapter() == null) {
            setlistListAdapter = new SetlistListAdapter(this, new ArrayList<> (data), true);
            recyclerView.setAdapter(setlistListAdapter);
            mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(setlistListAdapter));
            mItemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            setlistListAdapter = (SetlistListAdapter)recyclerView.getAdapter();
            for(int i = 0; i < data.size(); i++) {
                setlistListAdapter.insert(data.get(i));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Setlist>> loader) {
        // Dropping the adapter makes the next onLoadFinished build a fresh one together with its
        // drag helper.
        recyclerView.setAdapter(null);
    }

    @Subscribe(sticky = true)
    public void onEvent(AddToSetlistEvent event) {
        song = event.song;
        // The event stays sticky until a setlist is picked, so a recreated fragment receives it again.
    }
}
