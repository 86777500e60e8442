package com.obroro.ss.commons.fragment;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Implemented by whatever swaps fragments. Each call names the fragment that should replace the
 * current one by its tag string.
 */
public interface FragmentNavListener {
    /*
        called to navigate away from this fragment and in to another fragment that
        has a shared element view
     */
    void navigateToAnotherFragmentWithSharedTransition(@NonNull View sharedElementView, @NonNull String sharedElementName,
                                                       @NonNull String fragmentTagToReplaceWith);

    /*
        navigate away from this fragment
     */
    void navigateAwayFromFragment(@NonNull String tagToReplaceWith);
}
