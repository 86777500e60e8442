/*
 * View model that holds the Discover cards as LiveData and asks the repository to load them.
 * Results reach observers through postValue, so the listener can be called from any thread.
 */
package com.obroro.ss.discover.ui.mainscreen

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.parse.ParseException
import com.obroro.ss.discover.repository.DiscoverRepository
import com.obroro.ss.discover.repository.datasource.DiscoverParseResultListener
import com.obroro.ss.discover.repository.model.DiscoverCard

class DiscoverViewModel(val repository: DiscoverRepository) :
    ViewModel() {

    private val TAG: String = javaClass.simpleName

    /**
     * Holds no value until the first successful load, so observers receive nothing before then.
     */
    var cardsLiveData = MutableLiveData<ArrayList<DiscoverCard>>()

    private val resultListener = object : DiscoverParseResultListener {
        override fun success(dataList: ArrayList<DiscoverCard>) {
            // postValue is used instead of setValue because the data source may call back off the
            // main thread.
            cardsLiveData.postValue(dataList)
        }

        override fun error(e: ParseException?) {
            e?.message
        }
    }

    fun fetchFromRepository() {
        repository.loadData(resultListener)
    }
}
