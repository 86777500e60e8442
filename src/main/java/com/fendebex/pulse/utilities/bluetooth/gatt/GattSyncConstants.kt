/*
 * Fixed tuning values for device sync: processing intervals and time, skew thresholds, the
 * unstable and stable sync intervals, and a zero pre-delay.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

object GattSyncConstants {
    const val SYNC_INTERVALS_FOR_PROCESSING = 4
    const val FIXED_SBP_PROCESSING_TIME = 2.0f

    const val SYNC_SKEW_CONVERGENCE_THRESHOLD = 0.005

    const val SB_SYNC_INTERVAL_UNSTABLE = 0.7f
    const val SB_SYNC_INTERVAL_STABLE = 4f

    const val MIN_SKEW_FOR_STABLE_SYNC = 0.010f
    const val DEFAULT_PRE_DELAY = 0f

    const val SYNC_SKEW_ACCEPTANCE_THRESHOLD = 5
}
