/*
 * Schedules a one-shot exact job 20 minutes ahead that, when it runs, posts a
 * BackgroundTimerElapsedEvent carrying its round number on the default EventBus. The round number
 * is stored in the job's extras, so it survives until the job fires. processRequirementsForAppExit
 * uses the app's current state to choose: keep the pending timer, replace it with one for the next
 * round, or power everything off. Callers must keep the id each method returns, because cancelling
 * needs the id of the job that is pending now.
 */
package com.fendebex.pulse.utilities.background

import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.fendebex.pulse.utilities.background.eventbus.BackgroundTimerElapsedEvent
import com.obroro.ss.commons.util.SbLog
import org.greenrobot.eventbus.EventBus

class BackgroundServicesUtils {
    var mListener: BackgroundServicesListener? = null

    interface BackgroundServicesListener {
        fun powerOffAllBackgroundServices()
        fun powerOffAllConnectedPulses()
    }

    class StartBackgroundServicesTimerJob : Job() {

        /**
         * The round is read back from the extras under "round" and falls back to 1 if the key is
         * absent.
         */
        override fun onRunJob(params: Job.Params): Result {
            EventBus.getDefault().post(
                BackgroundTimerElapsedEvent(
                    params.extras.getInt(
                        "round",
                        1
                    )
                )
            )
            // The job always reports SUCCESS. A later round is scheduled only when a caller
            // restarts the timer.
            return Result.SUCCESS
        }

        override fun onReschedule(newJobId: Int) {
            super.onReschedule(newJobId)
            SbLog.log("BackgroundServices", "job rescheduled")
        }

        companion object {
            const val TAG = "job_background_timers_background_services_utils"

            /**
             * The delay is 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes. The returned id is
             * what disableBackgroundTimers needs to cancel this job.
             */
            fun scheduleJob(round: Int): Int {
                val extras = PersistableBundleCompat()

                extras.putInt("round", round)
                return JobRequest.Builder(
                    TAG
                )
                    .setExact(20 * 60 * 1000L)
                    .setExtras(extras)
                    .build()
                    .schedule()
            }
        }
    }

    companion object {
        fun startBackgroundTimers(): Int {
            return StartBackgroundServicesTimerJob.scheduleJob(1)
        }

        fun disableBackgroundTimers(jobId: Int) {
            JobManager.instance().cancel(jobId)
            SbLog.log("BackgroundServices", "job disabled with Id: $jobId")
        }

        fun restartBackgroundTimers(jobId: Int, round: Int): Int {
            SbLog.log("BackgroundServices", "restartBackgroundTimers, id: $jobId")
            // The old job is cancelled before the new one is scheduled, so only the new id stays
            // pending.
            disableBackgroundTimers(jobId)
            return StartBackgroundServicesTimerJob.scheduleJob(round)
        }

        /** Returns the id of the timer that is pending now, which replaces the one passed in. */
        fun processRequirementsForAppExit(jobId: Int, round: Int, mListener: BackgroundServicesListener,
                                          numDevicesConnected: Int, isAppVisible: Boolean,
                                          isMetronomePlaying: Boolean, isAbletonLinkConnected: Boolean, isMidiEnabled: Boolean): Int {
            // While the app is visible the pending timer is left as it is and its id is returned
            // unchanged.
            if (isAppVisible) {
                return jobId
            }

            if (isAbletonLinkConnected || isMidiEnabled || isMetronomePlaying || numDevicesConnected > 0) {
                // Activity can extend the timer only once. For example, round 1 with one device
                // connected schedules round 2 and returns the new id. At round 2 the code falls
                // through to shutdown, which happens after 40 minutes.
                if (round < 2) {
                    SbLog.log(
                        "BackgroundServices",
                        "extendBackgroundTimerForAnother20Minutes"
                    )
                    return restartBackgroundTimers(jobId, round + 1)
                }
            }

            SbLog.log("BackgroundServices", "exit after " + round * 20 + " minutes")
            // Connected pulses are powered off at once. Background services are powered off 2
            // seconds later on a separate thread, so this call does not block the caller.
            mListener.powerOffAllConnectedPulses()

            val delayTimer = object : Thread() {
                override fun run() {
                    try {
                        sleep(2000)
                        mListener.powerOffAllBackgroundServices()
                    } catch (e: InterruptedException) {
                        SbLog.logToCloud(e)
                    }
                }
            }
            delayTimer.start()
            // No new timer is scheduled on the shutdown path, so the id passed in comes back.
            return jobId
        }
    }
}
