/*
 * A Parse-registered card record: its id, deactivation date, active flag and list of content
 * sections are all read and written through ParseDelegate instead of plain fields.
 */
package com.obroro.ss.discover.repository.model

import com.parse.ParseClassName
import com.parse.ParseObject
import com.obroro.ss.commons.parse.ParseDelegate
import java.util.ArrayList
import java.util.Date

@ParseClassName("DiscoverCard")
class DiscoverCard : ParseObject() {
    var id: String by ParseDelegate()
    var deactivationDate: Date? by ParseDelegate()
    var sections: ArrayList<DiscoverCardContent>? by ParseDelegate()
    var active: Boolean? by ParseDelegate()
}
