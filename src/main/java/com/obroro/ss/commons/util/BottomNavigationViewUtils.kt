/*
 * Adds and removes a count badge on an item of a BottomNavigationView by reaching into its first
 * child, the menu view, and that view's item views.
 */
@file:JvmName("BottomNavigationViewUtils")

package com.obroro.ss.commons.util

import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obroro.fendebex.R

fun BottomNavigationView.addBadge(position: Int, count: Int) {
    val bottomNavigationMenuView = getChildAt(0) as BottomNavigationMenuView?
    val v = bottomNavigationMenuView?.getChildAt(bottomNavigationMenuView.childCount - position)
    if (v != null) {
            val badge = LayoutInflater.from(context)
                .inflate(R.layout.notification_badge, bottomNavigationMenuView, false)

        val textView = badge.findViewById<TextView>(R.id.textView_notifications_badge)
        textView.text = count.toString()
        (v as BottomNavigationItemView).addView(badge)
    }
}

fun BottomNavigationView.removeBadge(position: Int) {
    val bottomNavigationMenuView = getChildAt(0) as BottomNavigationMenuView
    // Unlike addBadge, position counts from the start here: position 1 is child index 0. Only an
    // item with exactly three children loses its last one.
    val itemView = bottomNavigationMenuView.getChildAt(position - 1) as BottomNavigationItemView
    if (itemView.childCount == 3) {
        itemView.removeViewAt(itemView.childCount - 1)
    }
}
