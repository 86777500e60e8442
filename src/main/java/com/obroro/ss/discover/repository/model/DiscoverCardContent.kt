/*
 * A discover card type that also holds settable, nullable localized data.
 */
package com.obroro.ss.discover.repository.model

import com.obroro.ss.discover.ui.DiscoverCardType

interface DiscoverCardContent : DiscoverCardType {

    var localizedData: LocalizedData?
}
