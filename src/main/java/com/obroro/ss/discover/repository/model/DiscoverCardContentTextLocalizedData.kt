/*
 * Per-locale strings for a text section, adding body text to the shared locale, title and
 * subtitle, with parent linking back to the section.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.obroro.ss.commons.parse.ParseDelegate

@ParseClassName("DiscoverCardContentTextLocalizedData")
class DiscoverCardContentTextLocalizedData() : ParseObject(), LocalizedData {
    override var locale: String? by ParseDelegate()
    override var title: String? by ParseDelegate()
    override var subtitle: String? by ParseDelegate()
    var bodyText: String? by ParseDelegate()
    var parent: DiscoverCardContentText? by ParseDelegate()
}
