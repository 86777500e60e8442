/*
 * Schedules an exact evernote-android-job job under a fixed tag, with the round number as an
 * extra, and logs when the library reschedules it; onRunJob reports success.
 */
package com.fendebex.pulse.utilities

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.obroro.ss.commons.util.SbLog

class OnboardingPowerOnSBPNotFoundHotFixJob : Job() {
    override fun onRunJob(params: Params): Result {
        return Result.SUCCESS
    }

    override fun onReschedule(newJobId: Int) {
        super.onReschedule(newJobId)
        SbLog.log("JobCreatorUtils", "OnboardingPowerOnSBPNotFoundHotFixEvent rescheduled!")
    }

    companion object {
        const val TAG = "job_onboarding_power_on_sbp_not_found_hot_fix_tag"
        /**
         * Builds and schedules an exact job that runs about 5000 ms after this call, passing round
         * in the extras under the key "round".
         */
        fun scheduleJob(round: Int) {
            val time = 5000L
            val extras = PersistableBundleCompat()
            extras.putInt("round", round)
            SbLog.log("Onboarding", "powerOnHack round: $round")
            val job = JobRequest.Builder(TAG)
                .setExact(time)
                .setExtras(extras)
                .build()
            job.schedule()
        }
    }
}
