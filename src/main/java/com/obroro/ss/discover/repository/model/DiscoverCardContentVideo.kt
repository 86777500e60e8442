/*
 * Video section of a card with a remote and a local thumbnail reference, while the video URL is a
 * field of DiscoverCardContentVideoLocalizedData.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseFile
import com.parse.ParseObject
import com.obroro.ss.commons.parse.ParseDelegate
import com.obroro.ss.discover.ui.DiscoverCardTypeFactory

@ParseClassName("DiscoverCardContentVideo")
class DiscoverCardContentVideo() : ParseObject(), DiscoverCardContent {
    var thumbnail: ParseFile? by ParseDelegate()
    var localThumbnail: Int by ParseDelegate()
    /**
     * Not delegated, so it begins null on every new instance.
     */
    override var localizedData: LocalizedData? = null

    /**
     * Passes itself so the factory receives the concrete video-section type.
     */
    override fun type(discoverCardTypeFactory: DiscoverCardTypeFactory): Int {
        return discoverCardTypeFactory.type(this)
    }
}
