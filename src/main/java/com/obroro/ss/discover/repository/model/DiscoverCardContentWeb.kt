/*
 * Web section of a card: its url is declared non-null and delegated to ParseDelegate, and it
 * reports its view type through the factory.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.obroro.ss.commons.parse.ParseDelegate
import com.obroro.ss.discover.ui.DiscoverCardTypeFactory

@ParseClassName("DiscoverCardContentWeb")
class DiscoverCardContentWeb() : ParseObject(), DiscoverCardContent {
    var url: String by ParseDelegate()
    /**
     * Plain in-memory field that starts null and is not stored through ParseDelegate.
     */
    override var localizedData: LocalizedData? = null

    override fun type(discoverCardTypeFactory: DiscoverCardTypeFactory): Int {
        return discoverCardTypeFactory.type(this)
    }
}
