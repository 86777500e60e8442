/*
 * Contract for one locale's card text: title, subtitle and the locale tag.
 */
package com.obroro.ss.discover.repository.model

interface LocalizedData {
    var title: String?
    var subtitle: String?
    var locale: String?
}
