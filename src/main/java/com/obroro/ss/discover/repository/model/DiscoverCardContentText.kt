/*
 * Text section of a card: its text colour goes through ParseDelegate, while its localized data is
 * held only in memory.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.obroro.ss.commons.parse.ParseDelegate
import com.obroro.ss.discover.ui.DiscoverCardTypeFactory

@ParseClassName("DiscoverCardContentText")
class DiscoverCardContentText : ParseObject(), DiscoverCardContent {
    var textColor: String? by ParseDelegate()
    /**
     * Starts null and is not stored through ParseDelegate, so a caller must assign the matching
     * localized record.
     */
    override var localizedData: LocalizedData? = null

    /**
     * Passes itself so the factory receives the concrete text-section type.
     */
    override fun type(discoverCardTypeFactory: DiscoverCardTypeFactory): Int {
        return discoverCardTypeFactory.type(this)
    }
}
