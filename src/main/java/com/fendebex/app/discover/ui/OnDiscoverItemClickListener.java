/*
 * Callback that receives a clicked discover card, its image view and a transition name string.
 */
package com.fendebex.app.discover.ui;

import android.widget.ImageView;

import com.fendebex.app.discover.repository.model.DiscoverCard;

public interface OnDiscoverItemClickListener {
    void onClick(DiscoverCard discoverCard, ImageView image, String transitionName);
}
