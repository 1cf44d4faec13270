/*
 * Invoking it asks the system to view a fixed mailto link, which opens a mail app.
 */
package ai.gardenex.app

import android.content.Intent
import android.net.Uri

internal class EmailSupportAction(private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:help@vendor.example")))
    }
}
