/*
 * Lets a drag helper move, remove and settle adapter rows by position.
 */
package com.fendebex.pulse.ui.common.interfaces;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemDropped();
}
