/*
 * Holds fragment tag strings, such as the one for the discover detail screen, in a holder that
 * cannot be instantiated.
 */
package com.fendebex.commons.fragment;

public final class FragmentTags {
    public static final FragmentTags INSTANCE = new FragmentTags();

    /**
     * Discover page
     */
    public static final String DISCOVER_DETAIL_FRAGMENT = "discover_detail";

    private FragmentTags() {}
}
