/*
 * Fetches discover cards through the inherited loadData, passing whether the device is connected,
 * which is false whenever context is null; saveData does nothing.
 */
package com.fendebex.app.discover.repository.datasource

import android.content.Context

import com.fendebex.commons.util.ContextUtils

class DiscoverParseDataSource(val context: Context?) : DiscoverDataSource() {

    override fun saveData(parseSaveResultListener: ParseSaveResultListener) {}

    override fun fetchData(discoverParseResultListener: DiscoverParseResultListener) {
        loadData(if (this.context != null) ContextUtils.isConnected(this.context) else false, discoverParseResultListener)
    }

    override fun fetchDataWithId(id: String, discoverParseResultListener: DiscoverParseResultListener) {
        // Applies the same connectivity rule as fetchData and forwards the card id to the
        // id-taking loadData overload.
        loadData(if (this.context != null) ContextUtils.isConnected(this.context) else false, id, discoverParseResultListener)
    }
}
