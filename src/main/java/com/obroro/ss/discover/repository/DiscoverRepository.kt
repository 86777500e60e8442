/*
 * Contract for discover data access: loading all cards or one by id reports back through a
 * parse-result listener, and saving reports success or error.
 */
package com.obroro.ss.discover.repository

import com.obroro.ss.discover.repository.datasource.DiscoverParseResultListener
import com.obroro.ss.discover.repository.datasource.ParseSaveResultListener

interface DiscoverRepository {

    fun loadData(discoverParseResultListener: DiscoverParseResultListener)

    fun loadDataWithId(id: String, discoverParseResultListener: DiscoverParseResultListener)

    fun saveData(parseSaveResultListener: ParseSaveResultListener)

}
