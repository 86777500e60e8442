/*
 * Loads one discover card by id through the repository and exposes its sections as LiveData for
 * the detail screen. fetchFromRepository gives the repository a single shared listener. On success
 * that listener posts the sections of the first returned card with postValue, which works from any
 * thread. On error it only logs, leaving the current LiveData value unchanged.
 */
package com.fendebex.app.discover.ui.details

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.parse.ParseException
import com.fendebex.app.discover.repository.DiscoverRepository
import com.fendebex.app.discover.repository.datasource.DiscoverParseResultListener
import com.fendebex.app.discover.repository.model.DiscoverCard
import com.fendebex.app.discover.repository.model.DiscoverCardContent
import com.fendebex.commons.util.SbLog

class DiscoverDetailViewModel(val repository: DiscoverRepository) : ViewModel() {

    val TAG: String = javaClass.simpleName

    var cardsLiveData: MutableLiveData<ArrayList<DiscoverCardContent>> = MutableLiveData()

    /**
     * The same listener object is reused by every fetch, so results from overlapping fetches all
     * land in the same cardsLiveData.
     */
    private val resultListener = object : DiscoverParseResultListener {
        override fun success(dataList: ArrayList<DiscoverCard>) {
            cardsLiveData.postValue(dataList[0].sections)
        }

        override fun error(e: ParseException) {
            SbLog.loge(TAG, "No Data!")
        }
    }

    fun fetchFromRepository(id: String) {
        repository.loadDataWithId(id, resultListener)
    }
}
