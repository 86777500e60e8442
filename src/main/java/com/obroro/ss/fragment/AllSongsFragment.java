/*
 * Shows the songs stored in the local Parse datastore in a RecyclerView and lets the user edit,
 * delete, add to a setlist or load them into the metronome. Songs are loaded through a
 * SongsLoader. When an enter animation runs, loading waits until both the animation has ended and
 * a background count has found at least one song. Actions travel over EventBus: the fragment posts
 * sticky events and then starts SetlistOrSongActivity, and it receives sticky song and setlist
 * events that patch the current adapter in place. In add-to-setlist mode the add button is hidden,
 * and a snackbar action sends the selected songs back.
 */
package com.obroro.ss.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.data.model.parseobjects.Song;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.setlists.eventbus.AddToSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.AddedToSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.LoadSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.SetlistEvent;
import com.fendebex.pulse.ui.library.songs.AllSongsListAdapter;
import com.fendebex.pulse.ui.library.songs.SongsLoader;
import com.fendebex.pulse.ui.library.songs.eventbus.DeleteSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.EditSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.NewSongEvent;
import com.fendebex.pulse.ui.library.songs.eventbus.SongUpdateEvent;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;
import com.obroro.ss.commons.util.SbLog;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AllSongsFragment extends Fragment implements AllSongsListAdapter.AdapterListener, OnKeyBackListener,
        LoaderManager.LoaderCallbacks<List<Song>> {

  private static final String ADD_TO_SETLIST = "add to setlist";
  /**
   * Argument key read in onCreate. newInstance never sets it, so hasSongs starts false until the
   * count query or onListEmpty sets it.
   */
  private static final String HAS_SONGS = "has_songs";

  /**
   * Set in onAttach and cleared in onDetach. Stays null when the host activity does not implement
   * the interface, because the cast failure is swallowed.
   */
  OnFragmentInteractionListener mListener;

  /**
   * Replaced by a new instance on every finished load, so the event handlers below always act on
   * whichever adapter is current.
   */
  AllSongsListAdapter songsListAdapter;

  /**
   * Indefinite snackbar created in onViewCreated. It is shown while at least one song is selected.
   */
  Snackbar snackBar;

  LinearLayout emptyView;

  /**
   * Filled from a sticky SetlistEvent and sent back with the selected songs in
   * AddedToSetlistEvent. It stays null if no such event has been posted.
   */
  private Setlist setlist;

  private boolean addToSetlist = false;
  private ArrayList<Song> addedSongs = new ArrayList<>();

  private RecyclerView recyclerView;

  /**
   * First of two gates for loading: true once the local count finds songs, or while the adapter
   * reports a non-empty list.
   */
  private boolean hasSongs;

  /**
   * Second gate: set when the enter animation finishes. Whichever of the two gates opens last
   * starts the load.
   */
  private boolean enterAnimationEnded;

  private static final int THE_LOADER = 1;

  public static AllSongsFragment newInstance(boolean addToSetlist) {
    AllSongsFragment fragment = new AllSongsFragment();
    Bundle args = new Bundle();
    args.putBoolean(ADD_TO_SETLIST, addToSetlist);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      mListener = (OnFragmentInteractionListener) getActivity();
    } catch (ClassCastException e) {
    }
  }

  /**
   * Starts the loader at the right moment. If the count callback arrives first, hasSongs is true
   * but enterAnimationEnded is false, so onAnimationEnd does the load. If the animation ends
   * first, the count callback does it.
   */
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    if (enter) {
      // start a loader
      if (nextAnim != 0) {
        try {
          Animation anim = AnimationUtils.loadAnimation(getContext(), nextAnim);
          anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // load data after animation has completed.
              enterAnimationEnded = true;
              // The animation can end after the fragment has been removed, so the loader is only
              // touched while the fragment is added.
              if (hasSongs && isAdded()) {
                // restartLoader discards any previous load for this id. forceLoad makes the loader
                // begin fetching now.
                getLoaderManager().restartLoader(THE_LOADER, null, AllSongsFragment.this).forceLoad();
              }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
          });
          // Returning the loaded animation lets the framework run it with the listener attached,
          // which is what triggers the deferred load.
          return anim;
        } catch (Resources.NotFoundException e) {
          SbLog.log(e);
        }
      } else {
        // Otherwise just load data now.
        if (isAdded()) {
          // With no animation resource, data is loaded straight away, without waiting for the
          // count.
          getLoaderManager().restartLoader(THE_LOADER, null, AllSongsFragment.this).forceLoad();
        }
      }
    }
    // Also reached for exit transitions and when the animation resource cannot be found.
    return super.onCreateAnimation(transit, enter, nextAnim);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Requires arguments, which newInstance always supplies.
    addToSetlist = getArguments().getBoolean(ADD_TO_SETLIST);
    hasSongs = getArguments().getBoolean(HAS_SONGS);
    // Registration lasts until onDestroy. The latest sticky event of each subscribed type is
    // delivered as soon as registration happens.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_all_rhythms, container, false);

    // Setup the actionbar
    final ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(getResources().getString(R.string.LIBRARY_NAVTITLE_RHYTHM_LIBRARY));
    }


    // Setup the recyclerview.
    recyclerView = (RecyclerView) view.findViewById(R.id.songListView);
    recyclerView.setHasFixedSize(true);
    emptyView = (LinearLayout) view.findViewById(R.id.emptyView);

    LinearLayoutManager manager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(manager);

    // Starts with an empty list; onLoadFinished swaps in a filled adapter.
    songsListAdapter = new AllSongsListAdapter(this, new ArrayList<>(), addToSetlist);

    recyclerView.addItemDecoration(new DividerDecoration(getContext()));
    recyclerView.setAdapter(songsListAdapter);
    recyclerView.setLayoutManager(manager);

    // Show the empty view if no songs are stored locally.
    ParseQuery<Song> q = ParseQuery.getQuery(Song.class);
    // Counts songs in the local datastore only; no network query is made.
    q.fromLocalDatastore();
    q.countInBackground(new CountCallback() {
      public void done(int count, ParseException e) {
        // Only a positive count enables loading. A zero count shows the empty view instead.
        if (count > 0) {
          hasSongs = true;
          // This branch covers the case where the animation ended before the count returned.
          if (enterAnimationEnded && isAdded()) {
            getLoaderManager().restartLoader(THE_LOADER, null, AllSongsFragment.this).forceLoad();
          }
        } else {
          emptyView.setVisibility(View.VISIBLE);
        }
      }
    });

    // Setup add button.
    FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent addSongIntent = new Intent(getActivity(), SetlistOrSongActivity.class);
        addSongIntent.setAction("com.fendebex.pulse.ACTION_NEW_SONG");
        startActivity(addSongIntent);
      }
    });

    // When picking songs for a setlist, new songs cannot be created from here.
    if (addToSetlist) {
      fab.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The text starts empty and is filled in by onSelectionChanged.
    snackBar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
    snackBar.setAction(getResources().getString(R.string.GENERAL_ACKNOWLEDGE), new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // With nothing selected the tap does nothing. Otherwise the selection is posted and the
        // host activity closes.
        if (songsListAdapter.getAddedSongs().size() > 0) {
          EventBus.getDefault().post(new AddedToSetlistEvent(setlist, songsListAdapter.getAddedSongs()));
          getActivity().finish();
        }
      }
    });
  }


  @Override
  public void onButtonClicked(final Object item, final View view, final int position) {

    // Only the row's more button opens the popup menu; other buttons are ignored.
    if (view.getId() == R.id.moreButton) {
      final Song song = ((Song) item);
      PopupMenu mPopupMenu = new PopupMenu(getActivity(), view);
      MenuInflater inflater = mPopupMenu.getMenuInflater();
      inflater.inflate(R.menu.menu_all_songs_row, mPopupMenu.getMenu());
      mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

          switch (item.getItemId()) {
            // with AlertDialog
            case (R.id.delete):
              AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
              builder.setMessage("Do you want to delete \"" + song.getName() + "\" ?");
              // Deletion happens only after confirmation. The host must be a MainActivity for this
              // cast to succeed.
              builder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  ((MainActivity) getActivity()).getParseService()
                          .removeFromSetlistsAndDeleteSong(song, position);
                }
              });
              builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Do nothing
                }
              });
              builder.create().show();
              return true;
            case (R.id.addToAList):
              // Posted sticky before the activity starts, so its subscriber still receives the
              // song when it registers later.
              EventBus.getDefault().postSticky(new AddToSetlistEvent(song));
              Intent intent = new Intent(getActivity(), SetlistOrSongActivity.class);
              intent.setAction("com.fendebex.pulse.ACTION_ADD_TO_SETLIST");
              startActivity(intent);
              return true;
            case (R.id.loadInMetronome):
              loadInMetronome(song);
              return true;

            case (R.id.edit):
              // The row position travels with the song so the edited result can be matched back to
              // its place in the list.
              EventBus.getDefault()
                  .postSticky(new EditSongEvent(song, position));
              Intent editSongIntent = new Intent(getActivity(), SetlistOrSongActivity.class);
              editSongIntent.setAction("com.fendebex.pulse.ACTION_NEW_SONG");
              startActivity(editSongIntent);

              return true;
            default:
              // Unhandled items return false, leaving the menu event unconsumed.
              return false;


          }
        }
      });

      mPopupMenu.show();

    }
  }

  /**
   * Wraps a single song as a loaded setlist with index 0 selected. It posts this sticky for the
   * metronome side, then asks the host to switch screens with interaction code 0.
   */
  public void loadInMetronome(Song song) {
    LoadedParseSetlist loadedSetlist = new LoadedParseSetlist();
    loadedSetlist.setSong(song);
    loadedSetlist.setSelectedIndex(0);
    EventBus.getDefault().postSticky(new LoadSetlistEvent(loadedSetlist, true));
    mListener.onFragmentInteraction(0);
  }

  /**
   * A single tap opens the same editor as the Edit menu item.
   */
  @Override
  public void onRowClicked(final Object item, final int position) {
    EventBus.getDefault().postSticky(new EditSongEvent((Song) item, position));
    Intent editIntent = new Intent(getActivity(), SetlistOrSongActivity.class);
    editIntent.setAction("com.fendebex.pulse.ACTION_NEW_SONG");
    startActivity(editIntent);
  }

  @Override
  public void onRowDoubleClicked(Object item, int position) {
    loadInMetronome((Song) item);
  }


  /**
   * For example, 3 selected shows "3 songs have been added". Reaching 0 dismisses the snackbar.
   */
  @Override
  public void onSelectionChanged(final int numberSelected) {
    snackBar.setText(numberSelected + " songs have been added");
    if (numberSelected > 0) {
      snackBar.show();
    } else {
      snackBar.dismiss();
    }
  }

  @Override
  public void onListEmpty(boolean isEmpty) {
    // Keeps the loading gate in sync with the adapter's own view of emptiness.
    hasSongs = !isEmpty;
    if (isEmpty) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
    }
  }

  @Override
  public Loader<List<Song>> onCreateLoader(final int id, final Bundle args) {
    return new SongsLoader(getContext());
  }

  @Override
  public void onLoadFinished(final Loader<List<Song>> loader, final List<Song> songs) {
    if (songs != null) {
      // The loaded list is copied, so the adapter never holds the loader's own list. A null result
      // keeps the current adapter.
      songsListAdapter = new AllSongsListAdapter(this, new ArrayList<>(songs), addToSetlist);
      recyclerView.setAdapter(songsListAdapter);
    }
  }

  @Override
  public void onLoaderReset(final Loader<List<Song>> loader) {
    recyclerView.setAdapter(null);
  }

  @Subscribe(sticky = true)
  public void onEvent(NewSongEvent event) {
    // The first song created while the list was empty hides the placeholder.
    if(emptyView != null && emptyView.getVisibility() == View.VISIBLE){
      emptyView.setVisibility(View.GONE);
    }
    songsListAdapter.insert(event.song);
    // Counts successful creations toward the app-review prompt, only when that prompt is enabled.
    SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(getContext(), "song_successfully_created");
  }

  @Subscribe(sticky = true)
  public void onEvent(DeleteSongEvent event) {
    // Removes by the position carried in the event.
    songsListAdapter.removeAt(event.position);
  }

  @Subscribe(sticky = true)
  public void onEvent(SongUpdateEvent event) {
    songsListAdapter.updateAt(event.position, event.song);
    // Counts successful edits toward the app-review prompt, in the same way as creations.
    SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(getContext(), "song_successfully_edited");
  }

  @Subscribe(sticky = true)
  public void onEvent(SetlistEvent setlistEvent) {
    setlist = setlistEvent.setlist;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }


  @Override
  public boolean onBackPressed() {
    return true;
  }
}
