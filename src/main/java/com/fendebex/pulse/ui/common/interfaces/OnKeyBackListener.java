/*
 * Gives a screen a chance to act on the back key and answer with a boolean.
 */
package com.fendebex.pulse.ui.common.interfaces;

public interface OnKeyBackListener {
    boolean onBackPressed();
}
