/*
 * Callback for a tapped discover card, passing an optional image view and a transition name.
 */
package com.obroro.ss.discover.ui

import android.widget.ImageView

import com.obroro.ss.discover.repository.model.DiscoverCard

interface OnDiscoverItemClickListener {
    fun onClick(card: DiscoverCard, imageView: ImageView?, transitionName: String)
}
