/*
 * Shows the locally stored songs so the user can pick one. newInstance puts the load flag in the
 * arguments and onCreate reads it back. onCreateView first sets an empty adapter, then starts
 * SongsLoader. onLoadFinished swaps in an adapter holding the loaded songs, and the adapter's row
 * taps come back to onRowClicked.
 */
package com.fendebex.pulse.ui.library.songs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.library.setlists.eventbus.LoadSetlistEvent;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Lists the local songs to pick one. With load true, the tapped song is posted as a one-song
 * sticky LoadSetlistEvent for the player, as the song library's "load in metronome" does. A tap
 * finishes the activity.
 */
public class SongPickerFragment extends Fragment implements SongPickerAdapter.AdapterListener,
    LoaderManager.LoaderCallbacks<List<Song>> {

    private final static String LOAD = "load";
    /**
     * Restarting this id drops any earlier loader, so each new view queries again.
     */
    private final static int THE_LOADER = 1;

    private boolean load = false;
    private RecyclerView recyclerView;

    public static SongPickerFragment newInstance(boolean load) {
        SongPickerFragment fragment = new SongPickerFragment();
        Bundle args = new Bundle();
        args.putBoolean(LOAD, load);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be built through newInstance, since the arguments are read without a
        // null check.
        this.load = getArguments().getBoolean(LOAD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_library_list, container, false);
        recyclerView = parent.findViewById(R.id.libraryListView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        // The empty adapter gives the list something to lay out until the load finishes.
        recyclerView.setAdapter(new SongPickerAdapter(this, new ArrayList<Song>()));

        // forceLoad is what starts the query; the loader does not begin on its own here.
        getLoaderManager().restartLoader(THE_LOADER, null, this).forceLoad();
        return parent;
    }

    @Override
    public void onRowClicked(Object row, int position) {
        if (load) {
            LoadedParseSetlist loadedSetlist = new LoadedParseSetlist();
            // Index 0 makes the one song the selected one, so the reset flag below starts playback
            // from it.
            loadedSetlist.setSong((Song) row);
            loadedSetlist.setSelectedIndex(0);
            // Posted sticky, so the player still receives it if it registers after this activity
            // has finished.
            EventBus.getDefault().postSticky(new LoadSetlistEvent(loadedSetlist, true));
        }
        getActivity().finish();
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        return new SongsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> songs) {
        // A failed load gives null and keeps the list shown.
        if (songs != null) {
            // The adapter gets its own copy of the loaded list.
            recyclerView.setAdapter(new SongPickerAdapter(this, new ArrayList<>(songs)));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        // Dropping the adapter releases the loader's songs once its data is reset.
        recyclerView.setAdapter(null);
    }
}
