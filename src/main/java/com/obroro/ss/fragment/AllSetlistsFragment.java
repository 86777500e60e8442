/*
 * Shows the setlists stored in the Parse local datastore in a reorderable list and routes row
 * actions to the host activity and the event bus. onCreateView builds the RecyclerView and
 * adapter, then counts local setlists and, when there are any, fetches them ordered by position
 * with their songs; with none it shows the empty view. From onCreate to onDestroy the fragment is
 * subscribed to EventBus, so new and deleted setlists arrive as events that insert into or remove
 * from the adapter. Row clicks, double clicks and the popup menu post sticky events and notify the
 * listener taken from the activity in onAttach.
 */
package com.obroro.ss.fragment;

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
import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.common.interfaces.OnKeyBackListener;
import com.fendebex.pulse.ui.common.interfaces.SimpleItemTouchHelperCallback;
import com.fendebex.pulse.ui.common.views.DividerDecoration;
import com.fendebex.pulse.ui.library.SetlistOrSongActivity;
import com.fendebex.pulse.ui.library.setlists.SetlistListAdapter;
import com.fendebex.pulse.ui.library.setlists.SetlistsLoader;
import com.fendebex.pulse.ui.library.setlists.eventbus.DeleteSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.LoadSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.NewSetlistEvent;
import com.fendebex.pulse.ui.library.setlists.eventbus.SetlistEvent;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;
import com.obroro.ss.activity.MainActivity;
import com.obroro.ss.commons.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AllSetlistsFragment extends Fragment implements SetlistListAdapter.AdapterListener,
        OnKeyBackListener, LoaderManager.LoaderCallbacks<List<Setlist>> {

    /**
     * Loader id used by restartLoader; the SetlistsLoader results then arrive in onLoadFinished.
     */
    private static final int THE_LOADER = 1;
    private static final String HAS_SETLISTS = "has_setlists";
    /**
     * Read from the arguments in onCreateView and then kept in step with the adapter by
     * onListIsEmpty.
     */
    private boolean hasSetlists = false;

    private OnFragmentInteractionListener mListener;
    /**
     * Created in onCreateView; onSongsRearranged uses it to start dragging a row.
     */
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerView recyclerView;
    SetlistListAdapter setlistListAdapter;
    LinearLayout emptyView;

    public static AllSetlistsFragment newInstance() {
        AllSetlistsFragment fragment = new AllSetlistsFragment();
        // The bundle stays empty, so HAS_SETLISTS is absent and getBoolean in onCreateView yields
        // false.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AllSetlistsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so the Subscribe methods below receive events for
        // as long as the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a BaseActivity; any other host makes this cast throw
        // ClassCastException.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getResources().getString(R.string.LIBRARY_CELL_SETLIST_LIBRARY));
        }

        View view = inflater.inflate(R.layout.fragment_all_setlists, container, false);
        recyclerView = view.findViewById(R.id.setlistsView);
        emptyView = view.findViewById(R.id.emptyView);
        recyclerView.setHasFixedSize(true);
        // Starts empty; rows arrive from the asynchronous query below, from onLoadFinished, or
        // from NewSetlistEvent.
        setlistListAdapter = new SetlistListAdapter(this, new ArrayList<Setlist>(), false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Drag handling is delegated to SimpleItemTouchHelperCallback built around the adapter.
        mItemTouchHelper = new ItemTouchHelper(new SimpleItemTouchHelperCallback(
                setlistListAdapter));
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        recyclerView.addItemDecoration(new DividerDecoration(getContext()));

        recyclerView.setAdapter(setlistListAdapter);

        if (getArguments() != null) {
            hasSetlists = getArguments().getBoolean(HAS_SETLISTS);
        }

        // Counting all setlists in the local datastore
        ParseQuery<Setlist> query = ParseQuery.getQuery(Setlist.class);
        // The count runs first so that an empty datastore shows the empty view without a full
        // fetch; if the count fails, neither the list nor the empty view changes.
        query.fromLocalDatastore();
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e != null) {
                    // The request failed; fails silently
                } else if (count > 0) {
                    // Getting all setlists from the local datastore
                    ParseQuery<Setlist> query = ParseQuery.getQuery(Setlist.class);
                    query.orderByAscending("position");
                    query.fromLocalDatastore();
                    // include loads each setlist's songs in the same query, so the rows get them
                    // without further fetches.
                    query.include("songs");
                    query.findInBackground(new FindCallback<Setlist>() {
                        @Override
                        public void done(List<Setlist> list, ParseException e) {
                            // A failed fetch is ignored, leaving the list empty and the empty view
                            // hidden.
                            if (e == null) {
                                setlistListAdapter.setData(new ArrayList<Setlist>(list));
                            }
                        }
                    });
                } else {
                    // Reached only when the count succeeded and was zero.
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });


        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SetlistOrSongActivity.class);
                // Opens SetlistOrSongActivity with the new-setlist action, exactly as the
                // addAction menu item does.
                intent.setAction("com.fendebex.pulse.ACTION_NEW_SETLIST");
                startActivity(intent);
            }
        });


        return view;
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
        int id = item.getItemId();

        // Any item other than addAction returns false, so it is not consumed here.
        if (id == R.id.addAction) {
            Intent intent = new Intent(getActivity(), SetlistOrSongActivity.class);
            intent.setAction("com.fendebex.pulse.ACTION_NEW_SETLIST");
            startActivity(intent);
            return true;
        }

        return false;
    }

    @Override
    public void onSongsRearranged(RecyclerView.ViewHolder holder) {
        mItemTouchHelper.startDrag(holder);
    }

    @Override
    public void onRowClicked(final Setlist setlist, int currentPosition) {
        // Posted sticky, so a subscriber that registers after this call still receives the
        // selected setlist.
        EventBus.getDefault().postSticky(new SetlistEvent(setlist));
        mListener.onFragmentInteraction(36);
    }

    @Override
    public void onRowDoubleClicked(final Object o, int currentPosition) {
        //  Load on metronome
        loadInMetronome((Setlist) o);
    }

    @Override
    public void onMoreButtonClicked(View anchorView, final Setlist setlist, int currentPosition) {
        PopupMenu popup = new PopupMenu(getActivity(), anchorView);
        //  Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.menu_all_setlists_row, popup.getMenu());

        //  Registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.loadInMetronome) {
                    //  Load on metronome
                    loadInMetronome(setlist);
                    return true;
                } else if (itemId == R.id.edit) {
                    //  Edit is not handled here
                    return true;
                } else if (itemId == R.id.delete) {
                    //  Ask for confirmation, then delete the Setlist through the MainActivity's ParseService
                    AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(getActivity());
                    builder.setMessage("Do you want to delete " + "\"" + setlist.getName() + "\" ?");
                    builder.setPositiveButton(R.string.GENERAL_ACKNOWLEDGE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The host must be a MainActivity at this point; the row leaves the
                            // adapter only when a DeleteSetlistEvent arrives, not here.
                            MainActivity mainActivity = (MainActivity) getActivity();
                            mainActivity.getParseService().deleteSetlist(setlist, currentPosition);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //  Do nothing
                        }
                    });

                    builder.create().show();
                    return true;
                }
                // Unrecognised items return false and are left to other handlers.
                return false;
            }
        });

        popup.show();//showing popup menu

    }

    @Override
    public void onListIsEmpty(boolean isEmpty){

        // Keeps the flag equal to the negation of isEmpty, then shows or hides the empty view to
        // match.
        hasSetlists = !isEmpty;
        if(isEmpty){
            emptyView.setVisibility(View.VISIBLE);
        }else{
            emptyView.setVisibility(View.GONE);
        }
    }



    @Override
    public Loader<List<Setlist>> onCreateLoader(int id, Bundle args) {
        // Each call builds a fresh SetlistsLoader bound to the current context.
        return new SetlistsLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<List<Setlist>> loader, List<Setlist> data) {
        // Replaces the adapter's rows with a copy of the loaded list.
        setlistListAdapter.setData(new ArrayList<>(data));
    }

    @Override
    public void onLoaderReset(Loader<List<Setlist>> loader) {
        // Detaches the adapter from the RecyclerView.
        recyclerView.setAdapter(null);
    }

    private void restartLoader() {
        // Returns early while the fragment is not added; restartLoader replaces any loader with
        // THE_LOADER and forceLoad begins loading at once.
        if (isAdded() == false) return;
        final LoaderManager loaderManager = getLoaderManager();
        final Loader<List<Setlist>> loader = loaderManager.restartLoader(THE_LOADER, null, this);
        loader.forceLoad();
    }

    @Subscribe
    public void onEvent(NewSetlistEvent event) {
        // emptyView is null until onCreateView has run, hence the check.
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            //  Hide the empty list message
            emptyView.setVisibility(View.GONE);
        }
        setlistListAdapter.insert(event.setlist);
        // Passes the key setlist_successfully_created to the shared-preferences helper after each
        // insertion.
        SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(getContext(), "setlist_successfully_created");
        }

    @Subscribe
    public void onEvent(DeleteSetlistEvent event) {
        // Removes by position only, so the index must still match the adapter's row when the event
        // arrives.
        setlistListAdapter.removeAt(event.position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The listener comes from getActivity rather than the context argument; a host that
            // does not implement the interface goes to Utils.throwClassCastException with this
            // message.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(),
                    "must implement OnFragmentInteractionListener");
        }


    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment stops referencing the activity once detached.
        mListener = null;
    }

    /**
     * Load the selected Setlist in the metronome
     *
     * @param setlist Setlist object
     */
    private void loadInMetronome(Setlist setlist) {
        // The selected index is set to 0 before the setlist is wrapped, so the loaded setlist
        // carries index 0.
        setlist.setSelectedIndex(0);
        LoadedParseSetlist loadedParseSetlist = new LoadedParseSetlist();
        loadedParseSetlist.setSetList(setlist);
        // Sticky, so a subscriber registering after this post still gets the loaded setlist; the
        // listener is notified with code 0 only after the post.
        EventBus.getDefault().postSticky(new LoadSetlistEvent(loadedParseSetlist, true));
        mListener.onFragmentInteraction(0);
    }

    @Override
    public boolean onBackPressed() {
        //  User pushed the back button

        return true;
    }
}
