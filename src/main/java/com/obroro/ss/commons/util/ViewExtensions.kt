/*
 * Adds extension helpers to views: inflating into a parent, sizing a view as a percentage of the
 * whole device screen, setting elevation only on API 21 and up, switching visibility with an
 * optional start animation, and running code after layout. The sizing helpers read the display
 * size from system resources rather than from the parent. They reassign layoutParams so the view
 * requests a new layout, which needs the view to already have layout params.
 */
package com.obroro.ss.commons.util

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils

import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

import com.obroro.fendebex.R

/**
 * With attachToRoot false the parent only supplies layout params, and the inflated root itself is
 * returned.
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Integer arithmetic: a 1080-pixel screen with percentage 10 gives 1080 - 108 = 972.
 */
fun View.decreaseWidthByPercentage(percentage: Int) {
    val width = Resources.getSystem().displayMetrics.widthPixels
    val params = layoutParams
    params.width = width - (width * percentage) / 100
    layoutParams = params
}

fun View.setupElevationProperty(elevation: Float) {
    if(VersionUtils.isLollipoOrUp()) {
       this.elevation = elevation
    }
}

/**
 * If the view has no resources, 8f is used as the elevation instead of the dimension.
 */
fun View.setupElevationProperty(@DimenRes dimenRes: Int) {
    if(VersionUtils.isLollipoOrUp()) {
        var elevation = 8f
        context?.resources?.let {
            elevation = it.getDimension(dimenRes)
        }
        setupElevationProperty(elevation)
    }
}

/**
 * A 2000-pixel screen height at 25 percent gives 500; the division truncates.
 */
fun View.setHeightAPercentageOfScreen(percentage: Int) {
    val height = Resources.getSystem().displayMetrics.heightPixels
    val params = layoutParams
    params.height = (height * percentage) / 100
    layoutParams = params
}

/**
 * @param percentOfScreen should be a number between 0 - 100
 */
fun View.setWidthAPercentageOfScreen(percentOfScreen: Int) {
    val width = Resources.getSystem().displayMetrics.widthPixels
    val params = layoutParams
    params.width = (width * percentOfScreen) / 100
    layoutParams = params
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.showWithAnimation() {
    val animSlideFromRight = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_in)
    this.startAnimation(animSlideFromRight)
    this.visible()
}

fun View.showWithAnimSlideFromBottom() {
    val slideInBottom = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom)
    this.startAnimation(slideInBottom)
    this.visible()
}

/**
 * Visibility becomes GONE at once, while the slide-out animation plays.
 */
fun View.hideWithAnimSlideOutBottom() {
    val slideOutBottom = AnimationUtils.loadAnimation(this.context, R.anim.slide_out_bottom)
    this.startAnimation(slideOutBottom)
    this.gone()
}

fun View.hideWithAnimation() {
    val animSlideToRight = AnimationUtils.loadAnimation(this.context, android.R.anim.fade_out)
    this.startAnimation(animSlideToRight)
    this.gone()
}

fun View.isVisibleToUser(view: RecyclerView?): Boolean {
    val rect = Rect()
    view?.getHitRect(rect)
    return this.getLocalVisibleRect(rect)
}

// Runs f once, as soon as the view has a non-zero measured size
@SuppressLint("ObsoleteSdkInt")
inline fun <T : View> T.afterMeasured(crossinline f: T.() -> Unit) {
    // The listener stays attached until a pass reports both sizes above zero, then removes itself
    // before running f.
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}
