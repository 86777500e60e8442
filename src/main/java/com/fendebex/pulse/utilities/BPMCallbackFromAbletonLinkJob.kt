package com.fendebex.pulse.utilities

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.fendebex.pulse.ui.abletonlink.AbletonLinkBPMCallbackEvent
import com.obroro.ss.commons.util.SbLog
import org.greenrobot.eventbus.EventBus

/**
 * Hands a tempo that the engine changed on its own back to SBService a little later, while Pulse
 * devices are connected, so that a burst of native tempo changes reaches them once.
 */
class BPMCallbackFromAbletonLinkJob : Job() {
    override fun onRunJob(params: Params): Result {
        EventBus.getDefault().post(AbletonLinkBPMCallbackEvent(params.extras.getDouble("bpm", 0.0).toFloat()))
        return Result.SUCCESS
    }

    companion object {
        const val TAG = "job_bpm_callback_from_ableton_link_tag"

        /**
         * Schedules a one-off run about 500 ms from now that posts the tempo as an
         * AbletonLinkBPMCallbackEvent.
         */
        fun scheduleJob(bpm: Float) {
            val extras = PersistableBundleCompat()
            extras.putDouble("bpm", bpm.toDouble())
            SbLog.log("JobCreatorUtils", "bpm callback job for $bpm")
            JobRequest.Builder(TAG)
                .setExact(500L)
                .setExtras(extras)
                .build()
                .schedule()
        }
    }
}
