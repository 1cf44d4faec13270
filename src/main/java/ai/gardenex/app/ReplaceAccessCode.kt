package ai.gardenex.app

import android.widget.LinearLayout

/**
 * Replace the access code. Success shows the returned code in the stage;
 * failure renders the failure state in the stage.
 */
suspend fun DestinationActivity.runReplaceAccessCode(
    stage: LinearLayout,
    token: String,
    deviceId: String,
) {
    val result = runCatching { Api.replaceAccessCode(token, deviceId) }
    // Both outcomes render into the same stage view.
    result.onSuccess { renderNewAccessCode(stage, it) }
    // The failure renderer also receives the token and device id along with the error.
    result.onFailure { renderReplaceCodeFailure(stage, token, deviceId, it) }
}
