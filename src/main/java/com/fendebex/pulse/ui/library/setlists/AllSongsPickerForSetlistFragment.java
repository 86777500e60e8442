package com.fendebex.pulse.ui.library.setlists;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.songs.SongsLoader;
import com.fendebex.pulse.ui.library.songs.eventbus.RequestSongEvent;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Picks songs for the setlist received through a sticky RequestSongEvent. Rows are checked, and
 * the snackbar action adds the checked songs through ParseService and finishes the activity. For
 * a stored setlist the setlist is pinned; for a new setlist (newSetlist) nothing is pinned and the
 * new setlist screen gets the songs through the sticky AddedToSetlistEvent.
 */
public class AllSongsPickerForSetlistFragment extends Fragment implements
    AllSongsPickerForSetlistAdapter.AdapterListener, LoaderManager.LoaderCallbacks<List<Song>> {

    private final static String NEW_SETLIST = "new_setlist";
    private final static int THE_LOADER = 1;

    private boolean newSetlist = false;
    private Setlist setlist;
    private RecyclerView recyclerView;
    private AllSongsPickerForSetlistAdapter adapter;
    private Snackbar snackBar;

    public static AllSongsPickerForSetlistFragment newInstance(boolean newSetlist) {
        AllSongsPickerForSetlistFragment fragment = new AllSongsPickerForSetlistFragment();
        Bundle args = new Bundle();
        args.putBoolean(NEW_SETLIST, newSetlist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newSetlist = getArguments().getBoolean(NEW_SETLIST);
        // The sticky RequestSongEvent is delivered during register, before the view is built.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_list, container, false);
        recyclerView = view.findViewById(R.id.libraryListView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        adapter = new AllSongsPickerForSetlistAdapter(this, setlist, new ArrayList<Song>());
        recyclerView.setAdapter(adapter);

        // The list itself is no parent a snackbar can sit in; the activity's container is.
        snackBar = Snackbar.make(container, "", Snackbar.LENGTH_INDEFINITE);
        snackBar.setAction(getResources().getString(R.string.GENERAL_ACKNOWLEDGE), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getAddedSongs().size() > 0) {
                    ((SetlistOrSongActivity) getActivity()).getParseService()
                        .addToSetlist(setlist, new ArrayList<>(adapter.getAddedSongs()), newSetlist);
                    getActivity().finish();
                }
            }
        });

        getLoaderManager().restartLoader(THE_LOADER, null, this).forceLoad();
        return view;
    }

    /**
     * A tap on the row checks or unchecks the song, the same as its checkbox.
     */
    @Override
    public void onRowClicked(Object object, int position) {
        ArrayList<Song> addedSongs = adapter.getAddedSongs();
        if (!addedSongs.remove(object)) {
            addedSongs.add((Song) object);
        }
        adapter.notifyItemChanged(position + 1);
        onSelectionChanged(addedSongs.size());
    }

    @Override
    public void onSelectionChanged(int count) {
        snackBar.setText(count + " songs have been added");
        if (count > 0) {
            snackBar.show();
        } else {
            snackBar.dismiss();
        }
    }

    @Override
    public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
        return new SongsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Song>> loader, List<Song> songs) {
        if (songs != null) {
            adapter = new AllSongsPickerForSetlistAdapter(this, setlist, new ArrayList<>(songs));
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Song>> loader) {
        recyclerView.setAdapter(null);
    }

    @Subscribe(sticky = true)
    public void onEvent(RequestSongEvent event) {
        setlist = event.setlist;
        EventBus.getDefault().removeStickyEvent(event);
    }
}
