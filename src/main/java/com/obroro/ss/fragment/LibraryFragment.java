/*
 * Shows the library list: onCreateView turns off the action bar's up button, titles the bar with
 * the library tab string and fills the RecyclerView with a LibraryAdapter that reports row taps
 * back here. onAttach takes the host activity as the OnFragmentInteractionListener and onDetach
 * clears it, so onRowClicked can forward its code only while the fragment is attached.
 */
package com.obroro.ss.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.ui.base.BaseActivity;
import com.fendebex.pulse.ui.common.interfaces.OnFragmentInteractionListener;
import com.fendebex.pulse.ui.library.LibraryAdapter;
import com.fendebex.pulse.utilities.Utils;
import com.obroro.fendebex.R;

/**
 * The Library tab: the rhythm library row opens all songs (37), the setlist library row all
 * setlists (32). The adapter keeps the setlist row hidden.
 */
public class LibraryFragment extends Fragment implements LibraryAdapter.AdapterListener {

    private OnFragmentInteractionListener mListener;

    public static LibraryFragment newInstance() {
        LibraryFragment fragment = new LibraryFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is a BaseActivity; the bar itself may be absent, hence the
        // null check.
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(getResources().getString(R.string.TAB_BAR_LIBRARY));
        }

        View view = inflater.inflate(R.layout.fragment_library_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.libraryListView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new LibraryAdapter(this));
        return view;
    }

    /**
     * Every position other than 0 sends 32.
     */
    @Override
    public void onRowClicked(int position) {
        // The adapter reports 0 for the rhythm library row and 1 for the setlist row.
        mListener.onFragmentInteraction(position == 0 ? 37 : 32);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host of the wrong type fails here at attach rather than on the first tap; the
            // exception is caught and the activity and a message go to
            // Utils.throwClassCastException.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            Utils.throwClassCastException(getActivity(), "must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it has left.
        mListener = null;
    }
}
