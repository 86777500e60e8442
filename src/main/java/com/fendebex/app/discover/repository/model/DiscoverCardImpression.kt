/*
 * Parse record linking a discover card to a device installation, with a nullable viewed flag, each
 * property delegated to ParseDelegate.
 */
package com.fendebex.app.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.fendebex.commons.parse.ParseDelegate

@ParseClassName("DiscoverCardImpression")
class DiscoverCardImpression : ParseObject() {
    var discoverCard: DiscoverCard? by ParseDelegate()
    var installation: ParseInstallation? by ParseDelegate()
    var viewed: Boolean? by ParseDelegate()
}
