package com.fendebex.pulse.ui.appreview

// thresholds used by AppFeedbackUtil.getOnSharedPreferenceChangeListener to see if the app
// review dialog should be shown
object AppReviewConstants {
  const val delayUntilApReviewPromptShowsUp = 300
  const val numberOfTimesAppOpenedBeforeTrigger = 3
  const val numberOfDaysInstalledBeforeTrigger = 7
  /**
   * Compared with the sum of five interaction counters, not with each one.
   */
  const val numberOfUserInteractionsBeforeTrigger = 4
}
