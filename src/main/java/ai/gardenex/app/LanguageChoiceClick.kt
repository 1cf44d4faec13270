package ai.gardenex.app

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/** A Language row: apply that locale and recreate the activity. */
internal class LanguageChoiceClick(private val tag: String, private val activity: DestinationActivity) : () -> Unit {
    override fun invoke() {
        // forLanguageTags takes comma-separated BCP 47 tags; the recreate below redraws this
        // screen in the new locale.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        activity.recreate()
    }
}
