/*
 * Rewrites the pairing-code field into its normalised form after each edit, then enables the
 * continue button and sets it fully opaque only when the resulting code is complete, else fades it
 * to 0.4.
 */
package ai.gardenex.app

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.button.MaterialButton

/** Normalises the typed pairing code and enables the button once it is complete. */
class PairingCodeTextWatcher(
    private val cont: MaterialButton,
) : TextWatcher {
    private var editing = false
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(e: Editable?) {
        if (editing || e == null) return
        val cleaned = PairingCode.normaliseTypedCode(e.toString())
        if (cleaned != e.toString()) {
            // The flag makes the nested afterTextChanged call triggered by replace return early
            // instead of normalising again.
            editing = true
            e.replace(0, e.length, cleaned)
            editing = false
        }
        cont.isEnabled = PairingCode.typedCodeIsComplete(e.toString())
        cont.alpha = if (cont.isEnabled) 1f else 0.4f
    }
}
