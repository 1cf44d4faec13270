package ai.gardenex.app

import android.content.Context
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object LeaseRenewal {
    private const val UNIQUE_WORK = "uvpn-lease-renewal"
    private const val INTERVAL_HOURS = 6L

    fun ensureScheduled(ctx: Context) {
        // 6h cadence with a network-connected constraint.
        // KEEP (not REPLACE): if a job is already enqueued, leave it; the
        // earliest tick after enqueue is ~6h, which is fine.
        val req = PeriodicWorkRequest.Builder(LeaseRenewalWorker::class.java, INTERVAL_HOURS, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
            .addTag(UNIQUE_WORK)
            .build()
        // The unique name plus KEEP means repeated calls never reset the 6h period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            UNIQUE_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            req,
        )
    }

    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).cancelUniqueWork(UNIQUE_WORK)
    }

    /**
     * True iff a non-expired lease recorded during the current boot exists.
     * After a reboot the elapsed-realtime baseline changes, so we treat the
     * lease as "unknown" and renew up front. The first successful renewal
     * then re-anchors us to the new boot.
     */
    fun leaseLooksValid(store: Store): Boolean {
        val nowWall = System.currentTimeMillis() / 1000
        val nowElapsed = SystemClock.elapsedRealtime()
        // Zero means no lease has been recorded.
        if (store.leaseExpiresAtEpochSec == 0L) return false
        // elapsedRealtime restarts at boot, so a deadline anchored to another boot can't be
        // compared and is treated as invalid.
        if (!store.leaseIsFromThisBoot(nowElapsed, nowWall)) return false
        // Past the monotonic deadline (i.e. lease wall-time has elapsed) → invalid.
        return nowElapsed < store.leaseDeadlineElapsedMs
    }

    /**
     * Whether a renewal should be attempted. Renewal is needed when the
     * lease is unknown (fresh activation) or has fewer than 24h remaining.
     * Cheap — makes no network calls.
     */
    fun shouldRenew(store: Store): Boolean {
        if (store.leaseExpiresAtEpochSec == 0L) return true
        if (!leaseLooksValid(store)) return true
        // A deadline 30h away leaves 108,000,000 ms, which is at least 86,400,000, so there is no
        // renewal. A deadline 20h away triggers one.
        val remainingMs = store.leaseDeadlineElapsedMs - SystemClock.elapsedRealtime()
        return remainingMs < 24 * 60 * 60 * 1000L
    }

    /**
     * Renew the lease if [shouldRenew] says yes (or [force] is true). Persists
     * the new expiry on success. When the server rejects the device
     * credential, clears the stored lease and returns `false`.
     */
    suspend fun renewIfDue(store: Store, force: Boolean = false): Boolean {
        val token = store.deviceToken ?: return false
        val devId = store.deviceId ?: return false
        // force skips only the due check. The token and device id are still required.
        if (!force && !shouldRenew(store)) return false
        return try {
            val resp = Api.renewTunnelLease(token, devId)
            // The server expiry is stored together with the current wall and elapsed clocks, which
            // anchors the lease to this boot.
            store.recordLease(
                resp.expiresAt,
                System.currentTimeMillis() / 1000,
                SystemClock.elapsedRealtime(),
            )
            true
        } catch (e: Api.ApiException) {
            // Only a rejected credential clears the lease. Other API errors keep it usable until
            // its deadline.
            if (e.deviceCredentialRejected) {
                store.clearLease()
            }
            false
        } catch (e: Exception) {
            // Transient failure; the worker retries via WorkManager backoff.
            false
        }
    }
}
