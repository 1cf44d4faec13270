/*
 * A callable action that closes the given bottom sheet dialog when invoked.
 */
package ai.gardenex.app

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissDialogAction(
    private val dialog: BottomSheetDialog,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
    }
}
