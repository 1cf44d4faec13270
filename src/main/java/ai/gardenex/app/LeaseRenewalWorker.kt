package ai.gardenex.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class LeaseRenewalWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val store = Store(applicationContext)
        // Pre-activation there's nothing to renew — return success so we
        // don't pile up retries on a device that hasn't been claimed yet.
        if (!store.isActivated) return Result.success()
        // Cheap path: short-circuit before any I/O if the lease is still
        // fresh.
        if (!LeaseRenewal.shouldRenew(store)) return Result.success()

        // renewIfDue rechecks shouldRenew. A false result covers both a failed renewal and nothing
        // due.
        val ok = LeaseRenewal.renewIfDue(store)
        // runAttemptCount is 0 on the first run, so runs 0–4 retry. Returning success ends the
        // retries until the next periodic tick.
        return when {
            ok -> Result.success()
            // Give up after five attempts; otherwise retry with backoff.
            runAttemptCount >= 5 -> Result.success()
            else -> Result.retry()
        }
    }
}
