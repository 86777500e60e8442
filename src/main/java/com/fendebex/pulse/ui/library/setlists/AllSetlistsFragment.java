/*
 * Shows the user's setlists from the Parse local datastore in a RecyclerView, with drag
 * reordering, a per-row popup menu and a button that opens SetlistOrSongActivity to create a
 * setlist. The list is filled once in onCreateView: a count query decides between showing the
 * empty view and fetching the setlists with their songs in position order. Later changes arrive
 * through the EventBus, which the fragment is registered on from onCreate to onDestroy:
 * NewSetlistEvent inserts a row and DeleteSetlistEvent removes one. Opening or loading a setlist
 * posts a sticky event and then calls the host's OnFragmentInteractionListener with a numeric
 * code.
 */
package com.fendebex.pulse.ui.library.setlists;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.fendebex.commons.util.SharedPreferencesUtils;
import com.fendebex.pulse.data.model.parseobjects.LoadedParseSetlist;
import com.fendebex.pulse.data.model.parseobjects.Setlist;
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.SimpleItemTouchHelperCallback;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.setlists.eventbus.DeleteSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.LoadSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.NewSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.SetlistEvent;
import com.fendebex.pulse.ui.metronome.MainActivity;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AllSetlistsFragment extends Fragment
    implements SetlistListAdapter.AdapterListener, OnKeyBackListener,
    LoaderManager.LoaderCallbacks<List<Setlist>> {

  private static final String HAS_SETLISTS = "has_setlists";

  /**
   * Host activity, set in onAttach and cleared in onDetach. The row and load handlers call it
   * directly, so they rely on the fragment being attached.
   */
  private OnFragmentInteractionListener mListener;
  SetlistListAdapter setlistListAdapter;
  LinearLayout emptyView;
  private ItemTouchHelper mItemTouchHelper;
  private RecyclerView recyclerView;

  private boolean hasSetlists = false;

  private static final int THE_LOADER = 1;

  public AllSetlistsFragment() {
    // Required empty public constructor
  }

  /**
   * The arguments bundle is created empty, so the HAS_SETLISTS read in onCreateView finds no key
   * and gets false.
   */
  public static AllSetlistsFragment newInstance() {
    AllSetlistsFragment fragment = new AllSetlistsFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBus.getDefault().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Assumes the host is a BaseActivity; any other host fails here with a ClassCastException.
    ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar
          .setTitle(getResources().getString(R.string.LIBRARY_CELL_SETLIST_LIBRARY));
    }
    // Inflate the layout for this fragment
    View root = inflater.inflate(R.layout.fragment_all_setlists, container, false);
    recyclerView = root.findViewById(R.id.setlistsView);
    emptyView = root.findViewById(R.id.emptyView);
    recyclerView.setHasFixedSize(true);
    // The adapter starts empty and is filled when the background fetch below completes. The touch
    // helper and this fragment, as AdapterListener, both work on this same instance.
    setlistListAdapter = new SetlistListAdapter(this, new ArrayList<Setlist>(), false);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // Touch gestures on rows go through SimpleItemTouchHelperCallback on the adapter; drags are
    // started from onSongsRearranged.
    mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(setlistListAdapter));
    mItemTouchHelper.attachToRecyclerView(recyclerView);
    recyclerView.addItemDecoration(new DividerDecoration(getContext()));
    recyclerView.setAdapter(setlistListAdapter);

    if (getArguments() != null) {
      hasSetlists = getArguments().getBoolean(HAS_SETLISTS);
    }

    ParseQuery<Setlist> localSetlistsQuery = ParseQuery.getQuery(Setlist.class);
    localSetlistsQuery.fromLocalDatastore();
    // A count runs first so an empty datastore shows the empty view without a fetch. On a count
    // error the callback returns, and neither the list nor the empty view changes.
    localSetlistsQuery.countInBackground(new CountCallback() {
      @Override
      public void done(int count, ParseException e) {
        if (e != null) {
          return;
        }
        if (count > 0) {
          ParseQuery<Setlist> query = ParseQuery.getQuery(Setlist.class);
          query.orderByAscending("position");
          query.fromLocalDatastore();
          // Ordered by the stored position field and including the related songs, so each setlist
          // comes back with its songs attached.
          query.include("songs");
          query.findInBackground(new FindCallback<Setlist>() {
            @Override public void done(List<Setlist> objects, ParseException e) {
              if (e == null) {
                // The result is copied into a new list before it is handed to the adapter; on
                // error the list stays empty.
                setlistListAdapter.setData(new ArrayList<>(objects));
              }
            }
          });
        } else {
          emptyView.setVisibility(View.VISIBLE);
        }
      }
    });

    FloatingActionButton fab = root.findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(getActivity(), SetlistOrSongActivity.class);
        // The action string tells SetlistOrSongActivity to start a new setlist; the options menu's
        // addAction item sends the same intent.
        intent.setAction("com.fendebex.pulse.ACTION_NEW_SETLIST");
        startActivity(intent);
      }
    });

    return root;
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.addAction:
        Intent intent = new Intent(getActivity(), SetlistOrSongActivity.class);
        intent.setAction("com.fendebex.pulse.ACTION_NEW_SETLIST");
        startActivity(intent);
        return true;
      default:
        return false;
    }
  }

  @Override
  public void onSongsRearranged(RecyclerView.ViewHolder viewHolder) {
    // Hands the row to the ItemTouchHelper so a manual drag begins.
    mItemTouchHelper.startDrag(viewHolder);
  }

  @Override
  public void onRowClicked(Setlist setlist, int position) {
    // Posted sticky so that a subscriber registering after this call still receives the latest
    // SetlistEvent.
    EventBus.getDefault().postSticky(new SetlistEvent(setlist));
    mListener.onFragmentInteraction(36);
  }

  @Override
  public void onRowDoubleClicked(Object adapterItem, int adapterPosition) {

    // Assumes every adapter item is a Setlist.
    loadInMetronome((Setlist) adapterItem);
  }

  @Override
  public void onMoreButtonClicked(View moreIconView, final Setlist setlist, final int position) {
    final PopupMenu popup = new PopupMenu(getActivity(), moreIconView);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.menu_all_setlists_row, popup.getMenu());
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
          case R.id.loadInMetronome:
            loadInMetronome(setlist);
          case R.id.edit:
            return true;
          case R.id.delete:
            // Delete asks for confirmation first. Only the positive button calls the parse
            // service's deleteSetlist with the setlist and its adapter position. This fragment
            // removes rows only in its DeleteSetlistEvent handler.
            AlertDialogWrapper.Builder senderBuilder =
                new AlertDialogWrapper.Builder(getActivity());
            senderBuilder.setMessage("Do you want to delete \"" + setlist.getName() + "\" ?");
            senderBuilder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // delete the setlist
                    ((MainActivity) getActivity()).getParseService()
                        .deleteSetlist(setlist, position);
                  }
                }
            );
            senderBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // do nothing
              }
            });
            senderBuilder.create().show();

            return true;
          default:
            return false;
        }
      }
    });
    popup.show();
  }

  @Override
  public void onListIsEmpty(boolean isEmpty) {
    // Called by the adapter to report whether it holds any rows. It toggles the empty view to
    // match and records the state in hasSetlists.
    hasSetlists = !isEmpty;
    if (isEmpty) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
    }
  }

  @Override
  public androidx.loader.content.Loader<List<Setlist>> onCreateLoader(int id, Bundle args) {
    return new SetlistsLoader(getContext());
  }

  @Override
  public void onLoadFinished(androidx.loader.content.Loader<List<Setlist>> loader,
      List<Setlist> data) {
    setlistListAdapter.setData(new ArrayList<>(data));
  }

  @Override
  public void onLoaderReset(androidx.loader.content.Loader<List<Setlist>> loader) {
    // Detaches the adapter from the list when the loader's data is reset.
    recyclerView.setAdapter(null);
  }

  // restart the loader
  private void restartLoader() {
    if (isAdded()) {
      getLoaderManager().restartLoader(THE_LOADER, null, this)
          .forceLoad();
    }
  }

  @Subscribe
  public void onEvent(NewSetlistEvent event) {
    // The empty view may still be showing from the initial count, so it is hidden before the first
    // row is inserted.
    if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
      emptyView.setVisibility(View.GONE);
    }
    setlistListAdapter.insert(event.setlist);
    // Counts successful creations under the key setlist_successfully_created, which by the
    // method's name happens only while the app-review prompt is enabled.
    SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(getContext(), "setlist_successfully_created");
  }

  @Subscribe
  public void onEvent(DeleteSetlistEvent event) {
    // Removes by the position carried in the event, so that position must still match the
    // adapter's order when the event arrives.
    setlistListAdapter.removeAt(event.position);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // A host that does not implement OnFragmentInteractionListener is reported through
      // Utils.throwClassCastException with this message.
      mListener = (OnFragmentInteractionListener) getActivity();
    } catch (ClassCastException e) {
      Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  private void loadInMetronome(Setlist setlist) {
    // Resets the setlist's selected index to 0 before wrapping it in a LoadedParseSetlist. The
    // sticky LoadSetlistEvent stays available to later subscribers, and then the host is notified
    // with code 0.
    setlist.setSelectedIndex(0);
    LoadedParseSetlist loadedParseSetlist = new LoadedParseSetlist();
    loadedParseSetlist.setSetList(setlist);
    EventBus.getDefault()
        .postSticky(new LoadSetlistEvent(loadedParseSetlist, true));
    mListener.onFragmentInteraction(0);
  }

  @Override
  public boolean onBackPressed() {
    // Always returns true to the caller, with no other action.
    return true;
  }
}
