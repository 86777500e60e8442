/*
 * One Setlist object, made in onCreate, is the state shared by every path. The adapter shows and
 * edits it, and it travels by reference to the song picker inside a sticky RequestSongEvent. The
 * returning AddedToSetlistEvent is accepted only when it carries that same object. The fragment
 * stays registered from onCreate to onDestroy, so the picker's answer can reach it while the
 * picker is on top. Before each hand-off, the songs in the adapter are copied into the setlist.
 */
package com.fendebex.pulse.ui.library.setlists;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.desmond.squarecamera.CameraActivity;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.SimpleItemTouchHelperCallback;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.library.NewSetlistSongsAdapter;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.setlists.eventbus.AddedToSetlistEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.RequestSongEvent;
import com.fendebex.pulse.utilities.ImageUtilities;
import com.obroro.fendebex.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Builds a new setlist: the header edits its name and photo, the add action picks songs
 * (ACTION_ADD_SONG_TO_NEW_SETLIST, answered by a sticky AddedToSetlistEvent), rows can be removed
 * and dragged, and OK saves it through ParseService and finishes the activity.
 */
public class NewSetlistFragment extends Fragment implements NewSetlistSongsAdapter.AdapterListener {

    /**
     * Owned by this fragment, and its identity is what onEvent matches against.
     */
    private Setlist setlist;
    private NewSetlistSongsAdapter adapter;
    private ItemTouchHelper mItemTouchHelper;

    public static NewSetlistFragment newInstance() {
        NewSetlistFragment fragment = new NewSetlistFragment();
        // An empty arguments bundle; nothing is read back from it.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the add action does not appear.
        setHasOptionsMenu(true);
        setlist = new Setlist();
        // Starts with the placeholder name, the same text the OK button puts back when the name is
        // left empty.
        setlist.setName(getResources().getString(R.string.LIBRARY_CREATE_SETLIST_NAME));
        // Registering also delivers any sticky AddedToSetlistEvent already posted.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getResources().getString(R.string.LIBRARY_NAVTITLE_NEW_SETLIST));
        }

        View view = inflater.inflate(R.layout.fragment_new_setlist, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.songsView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext()));
        adapter = new NewSetlistSongsAdapter(this, setlist);
        recyclerView.setAdapter(adapter);
        // Drags go through SimpleItemTouchHelperCallback into the adapter; onStartDrag below
        // starts them when the adapter asks.
        mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(adapter));
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        view.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drags and removals change only the adapter's list, so it is written back first.
                setlist.setSongs(adapter.getSongs());
                // A null or empty name is replaced by the placeholder text before saving.
                if (setlist.getName() == null || setlist.getName().isEmpty()) {
                    setlist.setName(getResources().getString(R.string.LIBRARY_CREATE_SETLIST_NAME));
                }
                ((SetlistOrSongActivity) getActivity()).getParseService().saveSetlistLocally(setlist);
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item returns false, leaving it for other handlers.
        if (item.getItemId() == R.id.addAction) {
            // The picker appends to the setlist's songs, so they must match the list shown.
            setlist.setSongs(adapter.getSongs());
            // Posted sticky so the picker, which registers in its own onCreate after this, still
            // receives it.
            EventBus.getDefault().postSticky(new RequestSongEvent(setlist));
            Intent intent = new Intent(getActivity(), SetlistOrSongActivity.class);
            intent.setAction("com.fendebex.pulse.ACTION_ADD_SONG_TO_NEW_SETLIST");
            // The fragment is not finished here; it waits behind the picker for the answer.
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onRowMoreButtonClicked(View view, Song song, final int position) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        // The menu holds a single item, so any click is a delete of the row at the position
        // captured when the popup opened.
        popup.getMenu().add(R.string.LIBRARY_ACTIONSHEET_BUTTON_DELETE);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                adapter.removeAt(position);
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onHeaderMoreButtonClicked(View view, Setlist setlist) { }

    @Override
    public void onPhotoClicked() {
        // Request code 0 is the one onActivityResult checks for.
        startActivityForResult(new Intent(getActivity(), CameraActivity.class), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, a different request code or a missing intent leaves the photo
        // unchanged.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            Uri targetUri = data.getData();
            if (targetUri != null) {
                // The photo is read into bytes and handed to the adapter, which holds the header
                // image.
                adapter.setImage(ImageUtilities.getBytesFromUri(getContext(), targetUri));
            }
        }
    }

    /**
     * Posted sticky by the song picker while this screen is in the background.
     */
    @Subscribe(sticky = true)
    public void onEvent(AddedToSetlistEvent event) {
        // Reference equality: an event carrying any other Setlist instance is ignored and stays
        // sticky.
        if (event.setlist == setlist) {
            // The whole song list of the setlist goes to the adapter, including the songs the
            // picker appended.
            adapter.insert(setlist.getSongs());
            // Removed once used, so a later registration does not insert the same songs again.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }
}
