package ai.gardenex.app

/**
 * Normalisation, validation and on-the-fly grouping for an access code while
 * the user types it.
 *
 * Input is normalised to uppercase with formatting the user may paste
 * (whitespace, hyphens, en/em dashes) stripped, and characters outside
 * [ALPHABET] are rejected.
 */
object AccessCode {

    /** Crockford base32 — digits and uppercase letters minus I, L, O, U. */
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTVWXYZ0123456789"

    /** Accepted code lengths. */
    val VALID_LENGTHS = setOf(12, 13, 20)

    /** Cap on how many normalised characters are kept in the field. */
    const val MAX_INPUT = 20

    /** Characters per dash-separated group. */
    private const val GROUP = 5

    /** Normalise pasted/typed input to the canonical uppercase alphabet form. */
    fun normalise(input: String): String {
        val sb = StringBuilder()
        input.uppercase().forEach { c ->
            when {
                // Only whitespace and dashes are dropped here. Every other character survives, so
                // validate can report it instead of it silently vanishing.
                c.isWhitespace() || c == '-' || c == '\u2013' || c == '\u2014' -> Unit   // strip whitespace, hyphens, en/em dashes
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    sealed interface Result {
        object Empty : Result
        data class WrongLength(val length: Int) : Result
        data class InvalidCharacters(val offending: String) : Result
        data class Valid(val normalised: String) : Result
    }

    fun validate(input: String): Result {
        val code = normalise(input)
        if (code.isEmpty()) return Result.Empty
        // Characters are checked before length, so a wrong-length code with a bad character
        // reports the character. Letters are already uppercased, so "i" shows up as "I".
        val bad = code.filterNot { it in ALPHABET }
        // toSet keeps first-seen order and drops repeats, so "OO1I" reports "OI".
        if (bad.isNotEmpty()) return Result.InvalidCharacters(bad.toSet().joinToString(""))
        return if (code.length in VALID_LENGTHS) Result.Valid(code) else Result.WrongLength(code.length)
    }

    /** Normalise the input and cap it at [MAX_INPUT] characters. */
    fun sanitiseForField(input: String): String = normalise(input).take(MAX_INPUT)

    /** Normalise then group a code into dash-separated groups of five. */
    fun format(input: String): String = sanitiseForField(input).chunked(GROUP).joinToString("-")

    /** Caret position after [normalisedCaret] (count of code chars before the cursor)
     *  once [format] inserts a hyphen after every complete group of five. Position p
     *  sits after (p - 1) / 5 inserted hyphens, so a cursor exactly at a group
     *  boundary stays before the hyphen that follows it. */
    fun caretAfterFormat(normalisedCaret: Int): Int {
        // A negative caret is treated as the start of the field.
        val p = normalisedCaret.coerceAtLeast(0)
        // For example, p = 5 gives 5 (before the first hyphen), p = 6 gives 7 and p = 10 gives 11.
        return p + if (p == 0) 0 else (p - 1) / GROUP
    }

    /** Given the caret position in a dash-formatted string, return how many
     *  normalised (dash-free) characters precede it — used to re-place the
     *  cursor after the field is re-grouped while it is edited. */
    fun normalisedCaret(formatted: String, caret: Int): Int {
        // Clamping keeps a stale caret beyond the text from indexing past its end.
        val end = caret.coerceIn(0, formatted.length)
        var n = 0
        for (i in 0 until end) if (formatted[i] != '-') n++
        return n
    }
}
