/*
 * Wraps the sheet's dismissal as a no-argument function so it can serve as a callback.
 */
package ai.gardenex.app

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Closes the pairing-code prompt. */
class PromptCloseAction(
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() = dialog.dismiss()
}
