/*
 * Per-locale title and subtitle for an image section, kept as a Parse object that links back to
 * its section through parent.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.obroro.ss.commons.parse.ParseDelegate

@ParseClassName("DiscoverCardContentImageLocalizedData")
class DiscoverCardContentImageLocalizedData() : ParseObject(), LocalizedData {
    override var locale: String? by ParseDelegate()
    override var title: String? by ParseDelegate()
    override var subtitle: String? by ParseDelegate()
    var parent : DiscoverCardContentImage? by ParseDelegate()
}
