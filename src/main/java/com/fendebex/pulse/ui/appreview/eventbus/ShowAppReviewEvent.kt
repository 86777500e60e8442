/*
 * Carries two read-only flags, criteriaMet and showWithDelay, set at construction.
 */
package com.fendebex.pulse.ui.appreview.eventbus

class ShowAppReviewEvent(val criteriaMet: Boolean, val showWithDelay: Boolean)
