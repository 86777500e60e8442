/*
 * Adapts a DataSourceContract to the DiscoverRepository interface for the detail screen. Fetches
 * by id and saves are passed straight to the data source along with the caller's listener, so
 * their results come back only through that listener's callbacks.
 */
package com.fendebex.app.discover.ui.details

import com.fendebex.app.discover.repository.DiscoverRepository
import com.fendebex.app.discover.repository.datasource.DataSourceContract
import com.fendebex.app.discover.repository.datasource.DiscoverParseResultListener
import com.fendebex.app.discover.repository.datasource.ParseSaveResultListener

class DiscoverDetailRepository(private val dataSource: DataSourceContract) : DiscoverRepository {

    override fun loadData(discoverParseResultListener: DiscoverParseResultListener) {
    }

    override fun loadDataWithId(id: String, resultListener: DiscoverParseResultListener) {
        dataSource.fetchDataWithId(id, resultListener)
    }

    override fun saveData(parseSaveResultListener: ParseSaveResultListener) {
        dataSource.saveData(parseSaveResultListener)
    }
}
