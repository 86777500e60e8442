/*
 * Shows one setlist's songs in a RecyclerView, with drag reordering, per-row and header popup
 * menus, rhythm pre-listen and a setlist photo change. The setlist arrives through sticky EventBus
 * events, and the fragment registers in onCreate so that it is set before onCreateView builds the
 * adapter around it. While the enter animation runs, the list shows an empty placeholder adapter
 * and switches to the real one when the animation ends. Edits go through the host MainActivity's
 * parse service, or through sticky events that SetlistOrSongActivity picks up after it starts.
 * Later events keep the adapter and the locally pinned setlist in step.
 */
package com.obroro.ss.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.desmond.squarecamera.CameraActivity;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.SimpleItemTouchHelperCallback;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.setlists.SetlistSongsAdapter;
import com.fendebex.pulse.ui.library.setlists.eventbus.AddToSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.AddedToSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.LoadSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.NewSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.SetlistEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.EditSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.NewSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.RemoveSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.RequestSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.SongUpdateEvent;
import com.fendebex.pulse.utilities.ImageUtilities;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handles back presses from the host and the adapter's row, header and drag callbacks.
 */
public class SetlistFragment extends Fragment implements OnKeyBackListener, SetlistSongsAdapter.AdapterListener {

    private RecyclerView recyclerView;

    /**
     * Filled by SetlistEvent or NewSetlistEvent. The adapter is built from it in onCreateView, so
     * it stays null there unless one of those sticky events was waiting at registration.
     */
    Setlist setlist;

    SetlistSongsAdapter songsListAdapter;

    /**
     * The host activity, cast in onAttach and cleared in onDetach. Used to drive pre-listen
     * playback and to switch screens after loading into the metronome.
     */
    OnFragmentInteractionListener mListener;

    /**
     * Wraps the real adapter rather than the placeholder, and is needed by onStartDrag to begin a
     * drag from a row handle.
     */
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Kept so that onDetach can dismiss a rename dialog that is still open.
     */
    MaterialDialog dialog;

    /**
     * The bundle is empty because the setlist comes from events, not from arguments.
     */
    public static SetlistFragment newInstance() {
        SetlistFragment fragment = new SetlistFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sticky events already posted are delivered during this call, so setlist is set before
        // the view and adapter are created.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setlist_fragment, container, false);

        ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.LIBRARY_NAVTITLE_SETLIST_LIBRARY));
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.songsView);
        recyclerView.setHasFixedSize(true);

        /**
         * Use a vertical LinearLayoutManager for the songs
         */
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        /**
         * Add dividers between list items
         */

        recyclerView.addItemDecoration(new DividerDecoration(getContext()));

        /**
         *  Create an adapter to render the setlist's songs
         */

        songsListAdapter = new SetlistSongsAdapter(this, setlist);

        // An empty adapter is shown until the enter animation ends, then the real one is set
        recyclerView.setAdapter(new SetlistSongsAdapter(this, null));

        // The callback is given songsListAdapter, so moves act on the real adapter even while the
        // placeholder is on screen.
        mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(songsListAdapter));
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any pre-listen that is playing when the view goes away, by passing start=false
        // with zeroed rhythm values. mListener is still set here because onDetach runs later.
        mListener.onPreListenRhythm(false, 0, 0, 0, null, null, false);
    }

    /**
     * On enter, loads the transition animation and delays the real adapter until it ends. If the
     * animation resource cannot be found, for example when nextAnim is 0, the error is logged, the
     * adapter is set at once, and the code falls through to super. Exit transitions always use
     * super.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            try {
                Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Swaps out the empty placeholder so rows appear only once the transition
                        // has finished.
                        recyclerView.setAdapter(songsListAdapter);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                return animation;
            } catch (Resources.NotFoundException e) {
                SbLog.log(e);
                recyclerView.setAdapter(songsListAdapter);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Returning true tells the host that the back press was handled here.
        goBack();
        return true;
    }

    private void goBack() {
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onRowLongClicked(Object data, int position) {

    }

    @Override
    public void onPreListen(Object data, int position, boolean start) {
        // Only the first section of the song supplies the tempo, meter, subdivisions and accents
        // for the preview.
        SongSection section = (SongSection) ((Song) data).getSections().get(0);

        float bpm = section.getBpm();
        int beats = section.getNumerator();
        int measure = section.getDenominator();
        ArrayList<Integer> accents = section.getAccents();
        // The final true distinguishes this call from the stop call in onDestroyView, which passes
        // false.
        mListener.onPreListenRhythm(start, bpm, beats, measure, section.getSubdivisions(), accents, true);
    }

    @Override
    public void onButtonClicked(Object data, int buttonId, int position) {

    }

    @Override
    public void onRowMoreButtonClicked(View view, final Song song, final int position) {
        // Row menu: remove the song from the setlist, edit it, add it to another list, or load it
        // alone into the metronome.
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.menu_setlist_rhythm_row, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.remove:
                        ((MainActivity)getActivity()).getParseService().removeSong(setlist, song, position);
                        return true;
                    case R.id.edit:
                        // Posted sticky before startActivity, so the event is already waiting when
                        // the new activity registers.
                        EventBus.getDefault().postSticky(new EditSongEvent(song, position));
                        Intent intent = new Intent(getActivity(), SetlistOrSongActivity.class);
                        intent.setAction("com.fendebex.pulse.ACTION_NEW_SONG");
                        startActivity(intent);
                        return true;
                    case R.id.addToAList:
                        EventBus.getDefault().postSticky(new AddToSetlistEvent(song));
                        intent = new Intent(getActivity(), SetlistOrSongActivity.class);
                        intent.setAction("com.fendebex.pulse.ACTION_ADD_TO_SETLIST");
                        startActivity(intent);
                        return true;
                    case R.id.loadInMetronome:
                        // Wraps a single song with selected index 0, so the metronome starts on
                        // it.
                        LoadedParseSetlist loadedParseSetlist = new LoadedParseSetlist();
                        loadedParseSetlist.setSong(song);
                        loadedParseSetlist.setSelectedIndex(0);
                        EventBus.getDefault().postSticky(new LoadSetlistEvent(loadedParseSetlist, true));
                        // Asks the host to switch to the screen identified by 0 once the sticky
                        // load event is in place.
                        mListener.onFragmentInteraction(0);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    @Override
    public void onHeaderMoreButtonClicked(View view, final Setlist setlist) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.getMenuInflater().inflate(R.menu.menu_setlist_header_row, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.changeName: {
                        // Stored in the field so that onDetach can dismiss it. Passing false to
                        // input disallows empty input.
                        dialog = new MaterialDialog.Builder(getActivity())
                                .title(getResources().getString(R.string.LIBRARY_CREATE_SETLIST_NAME))
                                .input("", SetlistFragment.this.setlist.getName(), false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        // Trimmed input that matches the current name after
                                        // trimming causes no edit.
                                        String newSetlistName = input.toString().trim();
                                        if (!newSetlistName.equals(setlist.getName())) {
                                            ((MainActivity) getActivity()).getParseService()
                                                    .editSetlistNameLocally(setlist, newSetlistName);
                                        }
                                    }
                                }).positiveText(R.string.GENERAL_ACKNOWLEDGE)
                                .show();
                        return true;
                    }
                    case R.id.newRhythm:
                        Intent intent = new Intent(getActivity(), SetlistOrSongActivity.class);
                        intent.setAction("com.fendebex.pulse.ACTION_NEW_SONG");
                        startActivity(intent);
                        return true;
                    case R.id.addRhythm:
                        intent = new Intent(getActivity(), SetlistOrSongActivity.class);
                        intent.setAction("com.fendebex.pulse.ACTION_ADD_SONG");
                        // Carries the target setlist so that the song picker knows where to add
                        // the chosen song.
                        EventBus.getDefault().postSticky(new RequestSongEvent(setlist));
                        startActivity(intent);
                        return true;
                    case R.id.changePhoto:
                        // Launched from the activity with request code 0. The result therefore
                        // reaches the activity, and it arrives here only if the activity forwards
                        // it.
                        SetlistFragment.this.getActivity().startActivityForResult(new Intent(SetlistFragment.this.getActivity(), CameraActivity.class), 0);
                        return true;
                    case R.id.loadInMetronome:
                        LoadedParseSetlist loadedParseSetlist = new LoadedParseSetlist();
                        loadedParseSetlist.setSetList(setlist);
                        loadedParseSetlist.setSelectedIndex(0);
                        EventBus.getDefault().postSticky(new LoadSetlistEvent(loadedParseSetlist, true));
                        mListener.onFragmentInteraction(0);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Handles the camera result for request code 0. The image bytes are stored on the setlist and
     * pinned in the background, and the header image is updated at once, without waiting for the
     * pin. Results other than OK are ignored entirely.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is RESULT_OK
        if (resultCode == -1) {
            if (requestCode == 0) {
                // A missing Uri is logged as a non-fatal issue and returns early, which also skips
                // the super call.
                Uri targetUri = data.getData();
                if (targetUri == null) {
                    SbLog.logToCloudNonFatalIssue("SetlistFragment", "null photo Uri");
                    return;
                }

                byte[] byteImage = ImageUtilities.getBytesFromUri(getContext(), targetUri);

                setlist.setImageFile(byteImage);

                // Saves to the local datastore. The callback only logs success or the error
                // message.
                setlist.pinInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            SbLog.log("saving complete");
                        } else {
                            SbLog.loge("Error " + e.getMessage());
                        }
                    }
                });

                songsListAdapter.setImage(byteImage);
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The sticky event is removed after use so that a later registration does not receive this
     * setlist again.
     */
    @Subscribe(sticky = true)
    public void onEvent(SetlistEvent event) {
        setlist = event.setlist;
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(sticky = true)
    public void onEvent(NewSetlistEvent event) {
        setlist = event.setlist;
        if (songsListAdapter != null) {
            songsListAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(RemoveSongEvent event) {
        // Removes the row at the position recorded when the song was removed. Like the other edit
        // events, it then increments the counter for the app-review prompt.
        songsListAdapter.removeAt(event.position);
        EventBus.getDefault().removeStickyEvent(event);

        SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(getContext(), "setlist_successfully_edited");
    }

    @Subscribe(sticky = true)
    public void onEvent(AddedToSetlistEvent event) {
        // Setlists are matched by name, so another setlist with the same name would also refresh
        // this adapter.
        if (setlist.getName().equals(event.setlist.getName()))
            songsListAdapter.setSongs(event.setlist);
        EventBus.getDefault().removeStickyEvent(event);

        SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(getContext(), "setlist_successfully_edited");
    }

    @Subscribe(sticky = true)
    public void onEvent(NewSongEvent event) {
        // Updates the adapter and appends the song to the setlist's list, then pins the setlist.
        // Pin errors are ignored by the empty callback.
        songsListAdapter.insert(event.song);
        ArrayList<Song> songs = setlist.getSongs();
        songs.add(event.song);
        setlist.setSongs(songs);
        setlist.pinInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });
        EventBus.getDefault().removeStickyEvent(event);

        SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(getContext(), "setlist_successfully_edited");
    }

    @Subscribe(sticky = true)
    public void onEvent(SongUpdateEvent event) {
        // Left sticky, so it is delivered again on the next registration.
        songsListAdapter.updateSetlist();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener is reported through
            // Utils.throwClassCastException.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Dismisses an open rename dialog before detaching and clears the field so that it is not
        // dismissed twice.
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        mListener = null;
        super.onDetach();
    }

}
