/*
 * Adapts a DataSourceContract to the DiscoverRepository interface for the detail screen,
 * forwarding id-based loads and saves to the data source, which reports results through the given
 * listener rather than a return value.
 */
package com.obroro.ss.discover.ui.details

import com.obroro.ss.discover.repository.DiscoverRepository
import com.obroro.ss.discover.repository.datasource.DataSourceContract
import com.obroro.ss.discover.repository.datasource.DiscoverParseResultListener
import com.obroro.ss.discover.repository.datasource.ParseSaveResultListener

class DiscoverDetailRepository(private val dataSource: DataSourceContract) :
    DiscoverRepository {

    override fun loadData(discoverParseResultListener: DiscoverParseResultListener) {}

    /**
     * The listener is handed through unchanged, so success or error is delivered directly by the
     * data source.
     */
    override fun loadDataWithId(id: String, resultListener: DiscoverParseResultListener) {
        dataSource.fetchDataWithId(id, resultListener)
    }

    override fun saveData(parseSaveResultListener: ParseSaveResultListener) {
        dataSource.saveData(parseSaveResultListener)
    }

}
