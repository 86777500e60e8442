/*
 * Callback for moving to another fragment with a shared-element transition and for leaving a
 * fragment, both identified by tag strings.
 */
package com.fendebex.commons.fragment;

import android.view.View;

public interface FragmentNavListener {
    void navigateToAnotherFragmentWithSharedTransition(View viewTo, String transition,
                                                       String viewToTag);

    void navigateAwayFromFragment(String viewFromTag);
}
