package ai.gardenex.app

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Dismisses the modal sheet, then runs its primary action. */
class ModalSheetPrimaryAction(
    private val dialog: BottomSheetDialog,
    private val onPrimary: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The sheet is dismissed first, so it closes even if onPrimary throws.
        dialog.dismiss()
        onPrimary()
    }
}
