/*
 * A second header variant of the image section, with no fields of its own.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.obroro.ss.discover.ui.DiscoverCardTypeFactory

@ParseClassName("DiscoverCardContentHeader2")
class DiscoverCardContentHeader2 : DiscoverCardContentImage() {
    /**
     * Overridden so the factory receives this subclass's static type instead of the image
     * parent's.
     */
    override fun type(discoverCardTypeFactory: DiscoverCardTypeFactory): Int {
        return discoverCardTypeFactory.type(this)
    }
}
