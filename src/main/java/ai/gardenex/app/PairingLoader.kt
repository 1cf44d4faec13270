/*
 * Requests a pairing for the given token and id, then fills the page body. On success it shows a
 * QR code, a live expiry countdown and a row that copies the code. If the request throws, it shows
 * a single retry row instead.
 */
package ai.gardenex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import java.util.Locale

internal suspend fun DestinationActivity.loadPairing(token: String, id: String, loading: ProgressBar, body: LinearLayout) {
    // runCatching turns any exception from createPairing into a failure result, so exactly one of
    // the two branches below runs.
    val result = runCatching { Api.createPairing(token, id) }
    result.onSuccess { pairing ->
        loading.visibility = View.GONE

        // QR code
        val payload = "uvpn://pair?token=${Uri.encode(pairing.code)}"
        // The image encodes a uvpn pair link with the code URI-encoded as its token parameter, so
        // an & or = in the code cannot split the query.
        val qr = ImageView(this).apply {
            setImageBitmap(qrBitmap(payload, dp(230)))
            contentDescription = getString(R.string.pair_device)
            setBackgroundColor(Color.WHITE)
            setPadding(dp(10), dp(10), dp(10), dp(10))
        }
        body.addView(qr, LinearLayout.LayoutParams(dp(250), dp(250)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(10)
        })

        // The text starts empty and is filled by the tick's first run just below.
        val countdown = copy("", 15f, cFg).apply {
            gravity = Gravity.CENTER
            setPaddingRelative(0, dp(14), 0, dp(4))
        }
        body.addView(countdown)
        body.addView(copy(getString(R.string.pair_device_subtitle), 14f, cMuted).apply {
            gravity = Gravity.CENTER
        })

        // Manual pairing code
        body.addView(rowGroup(listOf(settingsRow(R.drawable.ic_row_devices, getString(R.string.copy_code), pairing.code) {
            val cm = getSystemService(ClipboardManager::class.java)
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), pairing.code))
        })))

        // Countdown
        val handler = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                // expiresAt is treated as seconds and scaled to milliseconds, and the remaining
                // time is clamped at zero. For example, 95000 ms left displays as 1:35.
                val msLeft = (pairing.expiresAt * 1000L - System.currentTimeMillis()).coerceAtLeast(0L)
                countdown.text = if (msLeft == 0L) getString(R.string.try_again) else {
                    "${msLeft / 60000}:${"%02d".format(Locale.US, msLeft / 1000 % 60)}"
                }
                // Reschedules only while time remains and the page lives, so the loop stops by
                // itself once the code expires or the page is destroyed.
                if (msLeft > 0 && !isDestroyed) handler.postDelayed(this, 1000)
            }
        }
        // The first run happens right away, so the countdown shows a value before the one-second
        // delay starts.
        tick.run()
    }
    result.onFailure {
        loading.visibility = View.GONE
        // Tapping the retry row recreates the activity rather than repeating the request in place.
        body.addView(rowGroup(listOf(settingsRow(R.drawable.ic_row_devices, getString(R.string.pair_device), getString(R.string.tap_to_try_again)) { recreate() })))
    }
}
