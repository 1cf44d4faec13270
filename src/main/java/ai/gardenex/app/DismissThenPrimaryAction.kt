/*
 * A callable action that closes the given bottom sheet and only then runs the supplied primary
 * callback.
 */
package ai.gardenex.app

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissThenPrimaryAction(
    private val dialog: BottomSheetDialog,
    private val onPrimary: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        onPrimary()
    }
}
