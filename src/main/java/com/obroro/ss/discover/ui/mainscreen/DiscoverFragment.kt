/*
 * Shows the Discover cards as a horizontal pager on phones or in split screen, or as a two-column
 * grid on tablets. onViewCreated first attaches an empty adapter and a loading indicator, then
 * builds the view model over a mock data source and starts a fetch. The cards come back through
 * LiveData into showCards, which may drop an ended kickstarter card, swaps in a new adapter and
 * reveals the list after a short delay. A click on a card asks the host activity to open the
 * detail screen with a shared-element transition on the cover image.
 */
package com.obroro.ss.discover.ui.mainscreen

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.wang.avi.AVLoadingIndicatorView
import com.obroro.fendebex.R
import com.obroro.ss.commons.fragment.FragmentNavListener
import com.obroro.ss.commons.recyclerview.GridSpacingItemDecoration
import com.obroro.ss.commons.recyclerview.SpacesItemDecoration
import com.obroro.ss.commons.util.VersionUtils
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.obroro.ss.commons.util.gone
import com.obroro.ss.commons.util.isInSplitScreenMode
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.showWithAnimation
import com.obroro.ss.commons.util.visible
import com.obroro.ss.discover.repository.datasource.DiscoverMockDataSource
import com.obroro.ss.discover.repository.model.DiscoverCard
import com.obroro.ss.discover.ui.OnDiscoverItemClickListener

/**
 * Delay in milliseconds before the list is shown or animated in after new cards are bound.
 */
private const val DISCOVER_ANIMATION_DELAY: Long = 10

class DiscoverFragment : Fragment() {

    /**
     * Set in onViewCreated and read again in showCards and in the delayed runnables, so every
     * access goes through a null check.
     */
    var discoverMainRecyclerView: RecyclerView? = null
    /**
     * First assigned in onViewCreated with the empty list, then replaced each time showCards
     * receives a non-empty list.
     */
    private lateinit var adapter: DiscoverAdapter
    /**
     * The host activity must implement FragmentNavListener, or the cast throws ClassCastException
     * on the first click; nothing happens if the clicked holder has no cover view.
     */
    private val discoverItemClickListener = object : OnDiscoverItemClickListener {
        override fun onClick(discoverCard: DiscoverCard, view: ImageView?, transitionName: String) {
            view?.let {
                if (VersionUtils.isLollipoOrUp()) {
                    // The transition name is set again here from the card title, so it matches the
                    // name the detail screen expects for the shared element.
                    ViewCompat.setTransitionName(view, transitionName)
                }
                (activity as FragmentNavListener).navigateToAnotherFragmentWithSharedTransition(
                    view,
                    discoverCard.id,
                    "discover_detail"
                )
            }
        }
    }
    /**
     * Stays empty; it only gives the RecyclerView an adapter before the first result arrives.
     */
    private val listOfCards = ArrayList<DiscoverCard>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_discover_main_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The indicator stays visible until showCards gets a non-empty list and hides it.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.avloadingIndicatorView)?.visible()

        // Requires an AppCompatActivity host, since the cast throws otherwise.
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(false)
            title = resources.getString(R.string.TAB_BAR_DISCOVER)
        }

        adapter = DiscoverAdapter(
            context,
            listOfCards,
            isInSplitScreenMode(activity),
            discoverItemClickListener
        )

        discoverMainRecyclerView = view.findViewById(R.id.rvDiscoverMainList)
        discoverMainRecyclerView?.run {
            // Snaps the list so that each fling stops on a single card.
            PagerSnapHelper().attachToRecyclerView(this)
            adapter = this@DiscoverFragment.adapter
            // Layout choice: a tablet outside split screen gets a two-column grid, and everything
            // else gets a horizontal list; showCards repeats the same test to pick how to reveal
            // the list.
            when {
                ContextUtils.isTablet(this@DiscoverFragment.context) && !isInSplitScreenMode(activity) -> {
                    layoutManager = GridLayoutManager(this@DiscoverFragment.context, 2)
                    addItemDecoration(GridSpacingItemDecoration(2, 7, true))
                }
                else -> {
                    layoutManager =
                        LinearLayoutManager(this@DiscoverFragment.context, RecyclerView.HORIZONTAL, false).apply {}
                    this.stopScroll()
                    addItemDecoration(
                        SpacesItemDecoration(
                            5
                        )
                    )
                }
            }
        }

        // The view model is scoped to this fragment, so it is created once and kept when the view
        // is recreated.
        val discoverViewModel = ViewModelProviders.of(
            this, DiscoverViewModelFactory(
                DiscoverMainRepository(
                    DiscoverMockDataSource(context)
                )
            )
        ).get(DiscoverViewModel::class.java)
        // Bound to the view lifecycle, so updates stop once the view is destroyed and never reach
        // a discarded RecyclerView.
        discoverViewModel.cardsLiveData.observe(
            viewLifecycleOwner,
            object : Observer<ArrayList<DiscoverCard>> {
                override fun onChanged(list: ArrayList<DiscoverCard>?) {
                    if (list != null) {
                        showCards(list)
                    }
                }
            })
        // Must run after the observer is attached; the result arrives asynchronously through
        // postValue.
        discoverViewModel.fetchFromRepository()
    }

    /**
     * An empty list changes nothing, so the loading indicator stays visible.
     */
    fun showCards(list: ArrayList<DiscoverCard>) {
        if (list.size > 0) {
            // remove the first card if it is an outdated kickstarter card
            if (checkIfKickstarterHasEndedAndDiscoverCardIsKickstarterCard(list.get(0))) {
                // Removes the card from the same list object the LiveData holds, so the adapter
                // below never sees it.
                list.removeAt(0)
            }
            // Builds a new adapter rather than updating the first one, because that one was bound
            // to the separate empty list.
            adapter = DiscoverAdapter(
                context,
                list,
                isInSplitScreenMode(
                    activity
                ),
                discoverItemClickListener
            )
            discoverMainRecyclerView?.adapter = adapter
            requireView().findViewById<AVLoadingIndicatorView>(R.id.avloadingIndicatorView)?.gone()

            when {
                ContextUtils.isTablet(context) && !isInSplitScreenMode(activity) -> {
                    // On a tablet grid there is no scrolling, and the list is just animated in
                    // after the delay.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            discoverMainRecyclerView?.run {
                                showWithAnimation()
                            }

                        }
                    }, DISCOVER_ANIMATION_DELAY)
                }
                else -> {
                    // The list is hidden while it jumps to its start position, so the jump is not
                    // seen before it is shown again after the delay.
                    discoverMainRecyclerView?.gone()
                    // scroll to positions
                    val itemCount = adapter.itemCount
                    // Example: 9 cards give scrollSize 3, so the list jumps to position 2 and then
                    // smooth-scrolls to position 3, about a third of the way in.
                    val scrollSize = itemCount / 3
                    discoverMainRecyclerView?.layoutManager?.scrollToPosition(scrollSize - 1)
                    discoverMainRecyclerView?.layoutManager?.smoothScrollToPosition(
                        discoverMainRecyclerView,
                        RecyclerView.State(),
                        scrollSize
                    )

                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            discoverMainRecyclerView?.visible()
                        }
                    }, DISCOVER_ANIMATION_DELAY)
                }
            }
        }
    }

    /**
     * Returns true only when the stored campaign state equals 2, which is also the default when
     * nothing is stored, and the title of the card's first section equals either of the two
     * kickstarter title strings.
     */
    private fun checkIfKickstarterHasEndedAndDiscoverCardIsKickstarterCard(discoverCard: DiscoverCard): Boolean {
        val kickstarterCampaignState =
            SharedPreferencesUtils.getInt(
                context,
                "kickstarter_campaign_state",
                2
            )
        if (kickstarterCampaignState == 2) {
            val discoverCardTitle = discoverCard.sections?.get(0)?.localizedData?.title
            if (discoverCardTitle.equals(
                    ContextUtils.getStringRes(
                        context,
                        R.string.DISCOVER_CARD_AND_BANNER_KICKSTARTER_LIVE_TITLE
                    )
                ) || discoverCardTitle.equals(
                    ContextUtils.getStringRes(
                        context,
                        R.string.DISCOVER_CARD_AND_BANNER_SOON_ON_KICKSTARTER_TITLE
                    )
                )
            ) {
                // the cards with the kickstarter card should be removed
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

}
