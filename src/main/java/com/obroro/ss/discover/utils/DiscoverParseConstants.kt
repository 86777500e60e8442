/*
 * Holds string keys and dot-separated section paths used when parsing discover card data.
 */
package com.obroro.ss.discover.utils

object DiscoverParseConstants {

    const val KEY_DISCOVER_CARD = "discoverCard"
    const val KEY_DISCOVER_CARD_ID = "id"
    const val KEY_INSTALLATION = "installation"

    const val DISCOVER_CARD_NESTED_SECTIONS = "discoverCard.sections"
    const val DISCOVER_CARD_CONTENT_PARENT = "parent"
    const val DISCOVER_CARD_SECTIONS = "sections"
}
