package app.mutation

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job

/** Cancels jobs being replaced and lets the next run wait until they have wound down. */
class RunCleaner {
    private val pending = CopyOnWriteArrayList<Job>()

    fun cancel(job: Job?) {
        job ?: return
        pending += job
        job.cancel()
    }

    suspend fun awaitCleanup() {
        for (job in pending) {
            job.join()
            pending.remove(job)
        }
    }
}
