/*
 * Callbacks a list adapter raises toward its host: row taps and long presses, taps on a sub-view
 * or a more button, and the start of a drag.
 */
package com.fendebex.pulse.ui.common.interfaces;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface AdapterListener {

    void onRowClicked(Object object, int position);

    void onButtonClicked(Object object, View sub, int position);

    void onRowLongClicked(Object object, int position);

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onMoreButtonClicked(View view, int position);
}
