/*
 * Hooks a row view holder implements to react when dragged and when released.
 */
package com.fendebex.pulse.ui.common.interfaces;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
