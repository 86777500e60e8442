/*
 * Per-locale strings for a video section plus its video URL, each going through ParseDelegate,
 * with parent pointing back to the video section.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.obroro.ss.commons.parse.ParseDelegate

@ParseClassName("DiscoverCardContentVideoLocalizedData")
class DiscoverCardContentVideoLocalizedData() : ParseObject(), LocalizedData {
    override var locale: String? by ParseDelegate()
    override var title: String? by ParseDelegate()
    override var subtitle: String? by ParseDelegate()
    var videoUrl: String? by ParseDelegate()
    var parent: DiscoverCardContentVideo? by ParseDelegate()
}
