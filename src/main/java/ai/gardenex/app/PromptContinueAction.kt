package ai.gardenex.app

import com.google.android.material.bottomsheet.BottomSheetDialog

/** Takes the typed pairing code, closes the prompt and begins the approval. */
class PromptContinueAction(
    private val input: SegmentedCodeInput,
    private val dialog: BottomSheetDialog,
    private val activity: DestinationActivity,
) : () -> Unit {
    override fun invoke() {
        // The code is normalised again here, and the text may be null.
        val code = PairingCode.normaliseTypedCode(input.text?.toString())
        // The prompt closes before the approval begins.
        dialog.dismiss()
        activity.beginPairApproval(DestinationActivity.PairRequest.Typed(code))
    }
}
