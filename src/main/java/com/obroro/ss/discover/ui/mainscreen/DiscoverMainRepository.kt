/*
 * Discover repository that hands load and save requests straight to the data source it is given.
 * It adds no caching or mapping of its own.
 */
package com.obroro.ss.discover.ui.mainscreen

import com.obroro.ss.discover.repository.DiscoverRepository
import com.obroro.ss.discover.repository.datasource.DataSourceContract
import com.obroro.ss.discover.repository.datasource.DiscoverParseResultListener
import com.obroro.ss.discover.repository.datasource.ParseSaveResultListener

class DiscoverMainRepository(private val dataSource: DataSourceContract) : DiscoverRepository {

    override fun loadData(discoverParseResultListener: DiscoverParseResultListener) {
        // The listener receives the parsed cards from the data source.
        dataSource.fetchData(discoverParseResultListener)
    }

    override fun loadDataWithId(id: String, resultListener: DiscoverParseResultListener) {
    }

    override fun saveData(parseSaveResultListener: ParseSaveResultListener) {
        dataSource.saveData(parseSaveResultListener)
    }
}
