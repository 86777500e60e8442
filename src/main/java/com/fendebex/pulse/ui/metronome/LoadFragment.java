/*
 * Drives the metronome's load tab. It lists the songs of one loaded setlist, shows the accents of
 * the selected song's first section, and keeps the parent MetronomeBaseFragment informed. On
 * creation it counts local songs and setlists to decide what the header menu offers. onCreateView
 * restores the last LoadedParseSetlist from the Parse local datastore, unless a sticky EventBus
 * event already carries one. New setlists arrive as sticky LoadSetlistEvent or ReloadSetlistEvent,
 * delivered once the fragment registers in onResume. A song picked in the list goes out as sticky
 * events to the player and back to this fragment, and justLoaded tells those two paths apart.
 */
package com.fendebex.pulse.ui.metronome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.data.model.parseobjects.SongSection;
import com.fendebex.pulse.data.model.pojos.Rhythm;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.setlists.eventbus.LoadSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.ReloadSetlistEvent;
import com.fendebex.pulse.ui.metronome.eventbus.LoadSetlistInPlayerEvent;
import com.fendebex.pulse.ui.metronome.views.AccentViewLayout;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.VersionUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

//ParentFragment is MetronomeBaseFragment
public class LoadFragment extends Fragment implements LoadSetlistAdapter.SelectionListener {


    TextView headerTextView;
    TextView messageView;
    RecyclerView recyclerView;
    AccentViewLayout accentsView;

    private static final String RHYTHM = "rhythm";
    LoadSetlistAdapter adapter;
    /**
     * Set by onSongSelected just before it posts ReloadSetlistEvent, so that the delivery back to
     * onEvent skips rebuilding the list; onEvent clears it again.
     */
    private boolean justLoaded;
    /**
     * Only ever set to true, by the background count in onCreate; until that callback runs,
     * tapping the header shows the empty-library snackbar instead of the menu.
     */
    private boolean hasSongs;
    private boolean hasSetlists;

    /**
     * Rhythm passed in the arguments; when present it overrides the accents shown for a loaded
     * setlist, see setUpAccentsView.
     */
    private Rhythm loadRhythm;

    /**
     * Most recent setlist received from a LoadSetlistEvent or a ReloadSetlistEvent.
     */
    LoadedParseSetlist loadedSetlist;

    public LoadFragment() {
        // Required empty public constructor
    }

    /**
     * Puts the rhythm in the arguments bundle, which the framework keeps across fragment
     * recreation; onCreate reads it back under the same key.
     */
    public static LoadFragment newInstance(Rhythm rhythm) {
        LoadFragment fragment = new LoadFragment();
        Bundle args = new Bundle();
        args.putParcelable(RHYTHM, rhythm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loadRhythm = getArguments().getParcelable(RHYTHM);
        }

        // Both counts run in the background against the local datastore only and finish after
        // onCreate returns, so the flags can still be false when the view first appears.
        ParseQuery<Song> songQuery = ParseQuery.getQuery(Song.class);
        songQuery.fromLocalDatastore();
        songQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException exception) {

                if(count > 0) {
                    hasSongs = true;
                }

            }
        });

        ParseQuery<Setlist> setlistQuery = ParseQuery.getQuery(Setlist.class);
        setlistQuery.fromLocalDatastore();
        setlistQuery.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException exception) {

                if(exception == null) {
                    if (count > 0) {
                        hasSetlists = true;
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_metronome_load_tab, container, false);
        headerTextView = (TextView) v.findViewById(R.id.headerTextView);

        final ImageView imageView = (ImageView) v.findViewById(R.id.moreButton);

        messageView = (TextView) v.findViewById(R.id.messageView);

        final Animation msgAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.message_translate);

        RelativeLayout headerView = (RelativeLayout) v.findViewById(R.id.headerView);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without songs there is nothing to load, so a snackbar replaces the menu; with
                // songs, the menu variant depends on whether any setlist exists.
                if(hasSongs) {
                    PopupMenu popupMenu = new PopupMenu(getContext(), imageView);

                    if(hasSetlists) {
                        popupMenu.getMenuInflater().inflate(R.menu.menu_preset_loader, popupMenu.getMenu());
                    }
                    else {
                        popupMenu.getMenuInflater().inflate(R.menu.menu_preset_loader_no_setlists, popupMenu.getMenu());
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            Intent i;

                            switch (item.getItemId()) {

                                // Both items open SetlistOrSongActivity; only the intent action
                                // tells the two choices apart.
                                case R.id.loadSetlist:

                                    i = new Intent(getActivity(), SetlistOrSongActivity.class);
                                    i.setAction("com.fendebex.pulse.ACTION_LOAD_SETLIST");
                                    startActivity(i);

                                    return true;
                                case R.id.loadRhythm:

                                    i = new Intent(getActivity(), SetlistOrSongActivity.class);
                                    i.setAction("com.fendebex.pulse.ACTION_LOAD_RHYTHM");
                                    startActivity(i);

                                    return true;
                            }

                            return false;
                        }
                    });

                    popupMenu.show();
                }
                else {
                    showNoRhythmsMessage();
                }

            }
        });

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with an adapter on a null setlist, so the list, saveChanges and the next and
        // previous buttons have an adapter before any setlist arrives.
        adapter = new LoadSetlistAdapter(this, null, false);
        recyclerView.setAdapter(adapter);

        // A pending LoadSetlistEvent is delivered to onEvent when the fragment registers in
        // onResume, so the restore below must not overwrite the list that onEvent builds.
        boolean setlistEvent = false;
        LoadSetlistEvent loadSetlistEvent = EventBus.getDefault().getStickyEvent(LoadSetlistEvent.class);
        if (loadSetlistEvent != null) {
            setlistEvent = true;
        }

        ReloadSetlistEvent reloadSetlistEvent = EventBus.getDefault().getStickyEvent(ReloadSetlistEvent.class);
        // A sticky ReloadSetlistEvent is likewise redelivered on registration and carries the
        // current setlist, so the datastore restore runs only when no such event exists.
        if (reloadSetlistEvent == null) {
            ParseQuery query = ParseQuery.getQuery(LoadedParseSetlist.class);
            query.fromLocalDatastore();
            // After a restart the datastore gives pointed-to objects without their data.
            query.include("songs");
            query.include("setlist");

            final boolean finalSetlistEvent = setlistEvent;
            query.getFirstInBackground(new GetCallback<LoadedParseSetlist>() {
                public void done(LoadedParseSetlist setlist, ParseException exception) {

                    // Restores only a stored setlist with at least one song; the first section of
                    // its selected song supplies the numerator and accents for the accent row.
                    if(exception == null && setlist != null && setlist.getSongs().size() > 0) {

                        try {
                            if (!finalSetlistEvent) {
                                setlist.fetchFromLocalDatastore();
                                adapter = new LoadSetlistAdapter(LoadFragment.this, setlist, false);
                                messageView.setVisibility(View.INVISIBLE);
                                recyclerView.setAdapter(adapter);

                                // The section arrives as a pointer that may lack its data, hence
                                // the fetch before reading the numerator and accents.
                                SongSection section = (SongSection) setlist.getSelectedSong().getSections().get(0);
                                section.fetchFromLocalDatastore();
                                int numerator = section.getNumerator();
                                ArrayList<Integer> accents = section.getAccents();
                                getBaseFragment().setPresetRhythm(setlist.getSelectedSong());
                                setUpAccentsView(numerator, accents);

                                String name = setlist.getName();
                                if (name != null) {
                                    setHeader(name);
                                } else {
                                    String presets = getResources().getString(R.string.METRONOME_LOAD_TABLE_ITEM_PREFIX_RHYHTM);
                                    if (!headerTextView.getText().toString().equals(presets)) {
                                        headerTextView.setText(presets);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while restoring falls back to the empty list and the
                            // animated message, unless a LoadSetlistEvent is about to fill the
                            // list.
                            if (!finalSetlistEvent) {
                                adapter = new LoadSetlistAdapter(LoadFragment.this, null, false);
                                recyclerView.setAdapter(adapter);
                                // Posted to messageView's queue so the visibility change and the
                                // animation run on the UI thread.
                                messageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageView.setVisibility(View.VISIBLE);
                                        messageView.startAnimation(msgAnimation);
                                    }
                                });
                            }
                            SbLog.log(e);
                        }
                    }
                    else {

                        // Checked again at callback time, because a LoadSetlistEvent posted while
                        // the query ran may still be waiting for delivery.
                        if (EventBus.getDefault().getStickyEvent(LoadSetlistEvent.class) == null) {
                            if (!finalSetlistEvent) {
                                adapter = new LoadSetlistAdapter(LoadFragment.this, null, false);
                                recyclerView.setAdapter(adapter);
                                messageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageView.setVisibility(View.VISIBLE);
                                        messageView.startAnimation(msgAnimation);
                                    }
                                });
                            }
                        }
                    }

                }
            });
        }

        accentsView = (AccentViewLayout) v.findViewById(R.id.presetAccentView);
        // Shows the argument rhythm at once; a setlist restored above calls init again through
        // setUpAccentsView.
        if(loadRhythm != null) {
            accentsView.init(loadRhythm.getNumerator(), loadRhythm.getAccents());

        }
        // Edits to the accent row go straight to the parent fragment; this fragment keeps no copy
        // of them.
        accentsView.setOnAccentChangeListener(new AccentViewLayout.OnAccentChangeListener() {
            @Override
            public void onAccentChanged(int beat, int accent) {

                getBaseFragment().onPresetAccentChanged(beat, accent);

            }
        });
        return v;

    }

    public void saveChanges(Rhythm rhythm) {
        // Delegates to the current adapter, which is replaced each time a new setlist is shown, so
        // changes go to the list on screen.
        adapter.saveChanges(rhythm);
    }

    private void showNoRhythmsMessage() {

        Snackbar snackbar = Snackbar.make(getView(), getResources().getString(R.string.METRONOME_LOAD_POPUP_LOAD_FROM_EMPTY_LIBRARY), Snackbar.LENGTH_LONG);
        snackbar.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering delivers any pending sticky LoadSetlistEvent or ReloadSetlistEvent after
        // onCreateView has created the views their handlers use; unregistering in onPause means
        // events reach only a resumed fragment.
        EventBus.getDefault().register(this);
        // The foreground flag is set here and cleared in onStop only on Marshmallow or later, and
        // only while a parent fragment exists.
        if (VersionUtils.INSTANCE.isMarshmallowOrUp()) {
            if (getParentFragment() != null) {
                getBaseFragment().setIsPlayerInTheForeground(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (VersionUtils.INSTANCE.isMarshmallowOrUp()) {
            if (getParentFragment() != null) {
                getBaseFragment().setIsPlayerInTheForeground(false);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Selects the next item in the loaded list.
     */
    public void onNextButtonPressed() {
        if (adapter != null) {
            adapter.selectNext();
        }
    }

    /**
     * Selects the previous item in the loaded list.
     */
    public void onPreviousButtonPressed() {
        if (adapter != null) {
            adapter.selectPrevious();
        }
    }

    /**
     * Forwards each metronome tick to the accent row, so onCreateView must have run first.
     */
    public void tick(int beat, int accentIndex, int tickType) {

        accentsView.tick(beat, accentIndex, tickType);

    }

    @Override
    public void onSongSelected(LoadedParseSetlist setlist) {

        // Set before ReloadSetlistEvent is posted below: with EventBus's default posting thread
        // mode, a registered handler runs inside postSticky, sees the flag and leaves the adapter
        // as it is.
        justLoaded = true;

        if(setlist.getSongs().size() > 0) {

            try {
                SongSection section = (SongSection) setlist.getSelectedSong().getSections().get(0);
                section.fetchFromLocalDatastore();
                ArrayList<Integer> modulo = section.getAccents();
                int[] accents;

                // Copies exactly numerator accents: with numerator 3 and accents [2,0,1,0] the row
                // gets [2,0,1]; a list shorter than the numerator throws and lands in the catch.
                int size = ((SongSection) setlist.getSelectedSong().getSections().get(0)).getNumerator();
                accents = new int[size];
                for (int i = 0; i < size; i++) {
                    accents[i] = modulo.get(i);
                }

                accentsView.setNumerator(size);
                accentsView.setAccents(accents);
                if (accentsView.getVisibility() != View.VISIBLE) {
                    accentsView.setVisibility(View.VISIBLE);
                }

                // tell the player activity to reload
                LoadSetlistInPlayerEvent event = new LoadSetlistInPlayerEvent(setlist);
                // Both events are sticky, so a player or a recreated fragment that registers later
                // still receives the latest selection.
                EventBus.getDefault().postSticky(event);

                // tell the view to reload
                ReloadSetlistEvent reloadSetlistEvent = new ReloadSetlistEvent(setlist, false);
                EventBus.getDefault().postSticky(reloadSetlistEvent);
            }
            catch(Exception e) {
                // Nothing is posted on failure, so no ReloadSetlistEvent will clear the flag and
                // it is cleared here.
                justLoaded = false;
                SbLog.logToCloudNonFatalIssue("Exception occurred while fetching section");
            }
        }
        else {
            justLoaded = false;
            // An empty setlist has no section to show, so the accent row is hidden.
            accentsView.setVisibility(View.INVISIBLE);
        }

    }

    @Subscribe(sticky = true)
    public void onEvent(final LoadSetlistEvent loadSetlistEvent) {

        getBaseFragment().informSongsAreLoaded();

        // Keeps a single stored LoadedParseSetlist, which the restore in onCreateView depends on:
        // every existing one is deleted in the background and the new one is pinned. The pin is
        // issued from this callback whatever the query result and does not wait for the deletes.
        ParseQuery<LoadedParseSetlist> query = ParseQuery.getQuery(LoadedParseSetlist.class);
        query.fromLocalDatastore();

        query.findInBackground(new FindCallback<LoadedParseSetlist>() {
            public void done(List<LoadedParseSetlist> setlists, ParseException e) {
                if (setlists != null) {
                    for (int i = 0; i < setlists.size(); i++) {
                        setlists.get(i).deleteInBackground();
                    }
                }
                loadSetlistEvent.setlist.pinInBackground();
            }});


        loadedSetlist = loadSetlistEvent.setlist;

        // Removed so that the next registration does not apply the same load again.
        EventBus.getDefault().removeStickyEvent(loadSetlistEvent);

        if(loadedSetlist != null) {

            messageView.clearAnimation();
            messageView.setVisibility(View.INVISIBLE);
            // The event's reset flag goes to the adapter; the restore path in onCreateView always
            // passes false.
            adapter = new LoadSetlistAdapter(this, loadedSetlist, loadSetlistEvent.reset);
            recyclerView.setAdapter(adapter);

            String name = loadedSetlist.getName();
            if(name != null) {
                setHeader(name);
            }
            else {
                String presets = getResources().getString(R.string.METRONOME_LOAD_TABLE_ITEM_PREFIX_RHYHTM);
                if(!headerTextView.getText().toString().equals(presets)) {
                    headerTextView.setText(presets);
                }
            }
        }

    }

    /**
     * Prefixes the setlist name with a localised label and one space, so label L and name Gig give
     * "L Gig".
     */
    private void setHeader(String name) {

        headerTextView.setText(getResources().getString(R.string.METRONOME_LOAD_TABLE_ITEM_PREFIX_SETLIST) + " " + name);

    }

    /**
     * Unlike onSongSelected, this copies the whole accent list whatever the numerator, so
     * [2,0,1,0] with numerator 3 keeps four entries.
     */
    private void setUpAccentsView(int numerator, ArrayList<Integer> modulo) {

        int[] accents = new int[modulo.size()];


        for (int i = 0; i < modulo.size(); i++) {
            accents[i] = modulo.get(i);
        }

        accentsView.init(numerator, accents);
        accentsView.setVisibility(View.VISIBLE);

        getBaseFragment().informPresetIsLoaded();
        // The argument rhythm, when given, replaces the accents just set, so the row shows it
        // rather than the setlist's section.
        if(loadRhythm != null) {
            accentsView.init(loadRhythm.getNumerator(), loadRhythm.getAccents());

        }
    }

    @Subscribe(sticky = true)
    public void onEvent(final ReloadSetlistEvent event) {

        getBaseFragment().informSongsAreLoaded();

        messageView.clearAnimation();
        // The message is hidden on every reload, including one that justLoaded causes to be
        // skipped.
        messageView.setVisibility(View.GONE);

        loadedSetlist = event.setlist;

        // Skipped when onSongSelected posted this event itself, because the accent row and list
        // already show that selection.
        if(!justLoaded && loadedSetlist != null) {
            if (messageView.getVisibility() == View.VISIBLE) {
                messageView.setVisibility(View.INVISIBLE);
            }

            String name = loadedSetlist.getName();

            if (name != null) {
                setHeader(name);
            } else {

                String presets = getResources().getString(R.string.METRONOME_LOAD_TABLE_ITEM_PREFIX_RHYHTM);

                if (!headerTextView.getText().toString().equals(presets)) {
                    headerTextView.setText(presets);
                }

            }

            adapter = new LoadSetlistAdapter(this, event.setlist, event.reset);
            recyclerView.setAdapter(adapter);


            // Reads the section without fetching it first, unlike onSongSelected and the restore
            // in onCreateView.
            int numerator = ((SongSection) loadedSetlist.getSelectedSong().getSections().get(0)).getNumerator();
            ArrayList<Integer> accents = ((SongSection) loadedSetlist.getSelectedSong().getSections().get(0)).getAccents();
            setUpAccentsView(numerator, accents);
        }

        // Always cleared, so only the one reload that follows a song selection is skipped.
        justLoaded = false;
    }

    /**
     * Returns 0 when no adapter exists, which is only before onCreateView.
     */
    public int getListOfSongsInView() {
        if (adapter != null) {
            return adapter.getItemCount();
        } else {
            return 0;
        }
    }

    /**
     * Casts the parent; onResume and onStop check that a parent exists first, and the other
     * callers do not.
     */
    public MetronomeBaseFragment getBaseFragment() {
        return ((MetronomeBaseFragment) getParentFragment());
    }

}
