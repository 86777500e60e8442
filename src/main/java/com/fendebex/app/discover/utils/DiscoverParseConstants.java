/*
 * Holds string keys for discover card fields and an installation key, in a holder that cannot be
 * instantiated apart from its one static instance.
 */
package com.fendebex.app.discover.utils;

public final class DiscoverParseConstants {
    public static final DiscoverParseConstants INSTANCE = new DiscoverParseConstants();
    /**
     * DiscoverCard relevant contents
     */
    public static final String KEY_DISCOVER_CARD = "discoverCard";
    public static final String KEY_DISCOVER_CARD_ID = "id";
    public static final String DISCOVER_CARD_SECTIONS = "sections";
    public static final String DISCOVER_CARD_CONTENT_PARENT = "parent";
    /**
     * Equals KEY_DISCOVER_CARD and DISCOVER_CARD_SECTIONS joined by a dot, a nested field path.
     */
    public static final String DISCOVER_CARD_NESTED_SECTIONS = "discoverCard.sections";

    /**
     * Installation object key
     */
    public static final String KEY_INSTALLATION = "installation";

    /**
     * Private, so INSTANCE is the only instance.
     */
    private DiscoverParseConstants() {}
}
