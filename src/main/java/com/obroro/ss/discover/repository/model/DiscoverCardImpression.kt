/*
 * Parse record linking a discover card to an installation with a viewed flag; each property is
 * read and written through ParseDelegate.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.obroro.ss.commons.parse.ParseDelegate

@ParseClassName("DiscoverCardImpression")
class DiscoverCardImpression : ParseObject() {

    var discoverCard by ParseDelegate<DiscoverCard>()

    var viewed by ParseDelegate<Boolean>()

    var installation by ParseDelegate<ParseInstallation>()

}
