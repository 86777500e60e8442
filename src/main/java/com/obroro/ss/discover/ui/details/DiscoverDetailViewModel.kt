/*
 * Loads a single Discover card by id and exposes its sections as LiveData for the detail screen.
 * fetchFromRepository passes one shared listener to the repository. On success that listener posts
 * the first card's sections to cardsLiveData. On error it only logs, leaving the LiveData
 * unchanged.
 */
package com.obroro.ss.discover.ui.details

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.parse.ParseException
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.discover.repository.DiscoverRepository
import com.obroro.ss.discover.repository.datasource.DiscoverParseResultListener
import com.obroro.ss.discover.repository.model.DiscoverCard
import com.obroro.ss.discover.repository.model.DiscoverCardContent

class DiscoverDetailViewModel(val repository: DiscoverRepository) : ViewModel() {
    var cardsLiveData = MutableLiveData<ArrayList<DiscoverCardContent>>()
    private val resultListener = object : DiscoverParseResultListener {
        override fun success(dataList: ArrayList<DiscoverCard>) {
            // postValue lets the callback arrive on any thread. Only index 0 is read, so dataList
            // must hold at least one card, and an empty list throws IndexOutOfBoundsException.
            cardsLiveData.postValue(dataList[0].sections)
        }

        override fun error(e: ParseException?) {
            SbLog.loge(TAG, "No Data!")
        }
    }

    /**
     * Although declared after resultListener, TAG is read only when error fires, by which point it
     * is initialised.
     */
    val TAG = this::class.java.simpleName

    fun fetchFromRepository(id: String) {
        repository.loadDataWithId(id, resultListener)
    }
}
