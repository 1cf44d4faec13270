package ai.gardenex.app

/**
 * The pairing code a new device shows for typing on an activated one: eight letters and digits,
 * read case-insensitively with any spaces or dashes the user adds left out.
 */
object PairingCode {
    const val LENGTH = 8

    /** Uppercase letters and digits only, capped at [LENGTH]; null reads as empty. */
    fun normaliseTypedCode(input: String?): String =
        AccessCode.normalise(input.orEmpty()).filter { it in 'A'..'Z' || it in '0'..'9' }.take(LENGTH)

    fun typedCodeIsComplete(input: String?): Boolean = normaliseTypedCode(input).length == LENGTH
}
