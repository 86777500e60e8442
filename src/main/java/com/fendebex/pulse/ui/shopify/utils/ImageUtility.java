/*
 * Non-instantiable holder that only defines a class-name log tag.
 */
package com.fendebex.pulse.ui.shopify.utils;

public final class ImageUtility {
    private static final String LOG_TAG = ImageUtility.class.getSimpleName();

    private ImageUtility() {
        // not called
    }

}
