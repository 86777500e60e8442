/*
 * Defines the string tag used for the discover detail fragment.
 */
package com.obroro.ss.commons.fragment;

public final class FragmentTags {
    private FragmentTags() {}

    public static final FragmentTags INSTANCE = new FragmentTags();

    public static final String DISCOVER_DETAIL_FRAGMENT = "discover_detail";
}
