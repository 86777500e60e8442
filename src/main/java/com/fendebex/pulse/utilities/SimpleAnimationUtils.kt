/*
 * Companion helpers that start one-shot view animations: a fade in, a slide up into place and a
 * slide down that hides the view. Each ignores a null view, and both slides keep their end
 * position through fillAfter.
 */
package com.fendebex.pulse.utilities

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/**
 * Util for animations.
 */
class SimpleAnimationUtils {

    companion object {

        /**
         * The view is made visible first so that the alpha change from 0 to 1 can be seen;
         * ObjectAnimator sets the real alpha property.
         */
        fun fadeIn(view: View?, duration: Long) {
            if (view != null) {
                view.visibility = View.VISIBLE

                val valueOf = 0.toFloat()
                val animator = ObjectAnimator.ofFloat(view, "alpha", valueOf, valueOf + 1)
                animator.setDuration(duration)
                animator.start()
            }
        }

        fun slideInUpwards(view: View?) {
            if (view != null) {
                view.visibility = View.VISIBLE

                // Absolute deltas: the view starts drawn 750 pixels below its layout position and
                // moves up into it over 500 ms.
                val translateAnimator = TranslateAnimation(
                    Animation.ABSOLUTE,
                    0f,
                    Animation.ABSOLUTE,
                    0f,
                    Animation.ABSOLUTE,
                    750f,
                    Animation.ABSOLUTE,
                    0f
                )

                translateAnimator.duration = 500
                translateAnimator.fillAfter = true
                view.startAnimation(translateAnimator)
            }
        }

        fun slideOutDownwards(view: View?) {
            if (view != null) {
                // Moves the view down by its own height; a view not yet laid out has height 0 and
                // does not move.
                val animate = TranslateAnimation(
                    0F,
                    0F,
                    0F,
                    view.height.toFloat()
                )

                animate.duration = 500
                animate.fillAfter = true
                animate.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                        // A view animation only shifts drawing, so GONE is set at the end to free
                        // the view's layout space.
                        view.visibility = View.GONE
                    }

                    override fun onAnimationStart(animation: Animation) {

                    }
                })

                view.startAnimation(animate)
            }
        }

    }

}
