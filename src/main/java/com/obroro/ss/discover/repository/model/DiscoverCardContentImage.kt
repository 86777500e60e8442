/*
 * Image section of a card: a Parse object whose image fields go through ParseDelegate, and which
 * asks the factory for its view type.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import com.obroro.ss.commons.parse.ParseDelegate
import com.obroro.ss.discover.ui.DiscoverCardTypeFactory

@ParseClassName("DiscoverCardContentImage")
open class DiscoverCardContentImage() : ParseObject() , DiscoverCardContent {
    var image: ParseFile? by ParseDelegate()
    var localImage: Int by ParseDelegate()
    /**
     * Held only in memory, not through ParseDelegate, so it stays null until a caller assigns the
     * matching localized record.
     */
    override var localizedData: LocalizedData? = null

    /**
     * Open so the header subclasses can override it, and each override passes its own static type
     * to the factory.
     */
    override fun type(discoverCardTypeFactory: DiscoverCardTypeFactory): Int {
        return discoverCardTypeFactory.type(this)
    }
}
