/*
 * An image section registered with Parse as a header, with no fields of its own.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.obroro.ss.discover.ui.DiscoverCardTypeFactory

@ParseClassName("DiscoverCardContenHeader")
class DiscoverCardContentHeader : DiscoverCardContentImage () {
    /**
     * Overridden so the factory call is resolved with this class's static type, not the parent's.
     */
    override fun type(discoverCardTypeFactory: DiscoverCardTypeFactory): Int {
        return discoverCardTypeFactory.type(this)
    }
}
