/*
 * Sets a move transition for the shared element on creation, then in onViewCreated builds the list
 * adapter from the arguments, wires the close button and gets a DiscoverDetailViewModel through
 * the factory over a repository reading the mock data source. The view model's cards are observed
 * with the view's lifecycle and handed to the adapter, and the observer is registered before the
 * fetch for the id, so results delivered right away still reach the list.
 */
package com.obroro.ss.discover.ui.details

import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obroro.fendebex.R
import com.obroro.ss.commons.fragment.FragmentNavListener
import com.obroro.ss.discover.repository.datasource.DiscoverMockDataSource
import com.obroro.ss.discover.repository.model.DiscoverCardContent
import com.obroro.ss.discover.ui.mainscreen.DiscoverViewModelFactory

/**
 * Detail screen of one discover card, listing its sections. The card is found by the argument
 * "id" in the same data source as the main screen's; the argument "transitionName" names the
 * shared cover view the main screen's card moves into. The host must be a FragmentNavListener.
 */
class DiscoverDetailFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the view exists, so the transition is in place when the fragment
        // enters.
        sharedElementEnterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_discover_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument falls back to an empty id, which both the adapter and the fetch
        // receive as is.
        val id = arguments?.getString("id") ?: ""
        val adapter = DiscoverDetailAdapter(context, ArrayList(), id, arguments?.getString("transitionName") ?: "")
        view.findViewById<RecyclerView>(R.id.rvDiscoverDetailList).run {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // The cast throws if the host activity is not a FragmentNavListener; a null fragment tag
        // is passed on as an empty string.
        view.findViewById<View>(R.id.imgDiscoverDetailClose).setOnClickListener {
            (activity as FragmentNavListener).navigateAwayFromFragment(tag ?: "")
        }

        val viewModel = ViewModelProviders.of(this, DiscoverViewModelFactory(
            DiscoverDetailRepository(DiscoverMockDataSource(requireContext())))).get(DiscoverDetailViewModel::class.java)
        viewModel.cardsLiveData.observe(viewLifecycleOwner, Observer<ArrayList<DiscoverCardContent>> { cards ->
            cards?.let { adapter.addAll(it) }
        })
        viewModel.fetchFromRepository(id)
    }
}
