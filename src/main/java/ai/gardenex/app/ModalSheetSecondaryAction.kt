package ai.gardenex.app

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Secondary action of the modal sheet: dismisses it. */
class ModalSheetSecondaryAction(
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        // Dismissing is the whole action, and nothing else runs.
        dialog.dismiss()
    }
}
