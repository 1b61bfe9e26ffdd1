package app.kompakt.calendar

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

/**
 * Runs the [Planner] on its own thread, finishes the job, and then calls [Planner.watch] again.
 */
class PlanJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        thread {
            Planner.run(applicationContext, keepWatching = false)
            jobFinished(params, false)
            Planner.watch(applicationContext)
        }
        // True keeps the job open while the thread runs, until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        Planner.watch(applicationContext)
        // False means the system will not reschedule this stopped job.
        return false
    }
}
