package ai.gardenex.app

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View

import androidx.appcompat.widget.AppCompatEditText

/**
 * The invite-code field: a single-line edit box holding the whole
 * `XXXXX-XXXXX-XXXXX-XXXXX` value in a monospace face, with no background or padding,
 * so its text can be sized to fit the row it is placed in.
 */
class SegmentedCodeInput(context: Context, attrs: AttributeSet? = null)
        : AppCompatEditText(context, attrs) {

    private var designedTextSize = 0f

    /** Restores the designed text size and measures the 23-character code shape at it.
     *  If that shape plus [pad] on both sides is wider than [available], the text size
     *  is scaled down so it fits. Returns the width of one monospace character at the
     *  resulting size. */
    fun fitCodeShape(available: Float, pad: Float): Float {
        // Captured once, so later calls scale from the original size rather than compounding an
        // earlier shrink.
        if (designedTextSize <= 0f) designedTextSize = textSize
        setTextSize(TypedValue.COMPLEX_UNIT_PX, designedTextSize)
        val designedWidth = paint.measureText(HINT)
        // HINT is 23 characters in a monospace face, so one character is a 23rd of the whole
        // width.
        val charWidth = designedWidth / 23.0f
        // A zero character width or no space leaves the designed size, since there is nothing to
        // scale against.
        if (charWidth <= 0f || available <= 0f) return charWidth
        val requiredWidth = charWidth * 23.0f + pad * 2
        if (requiredWidth <= available) return charWidth
        // Scales the shape into the room left between the pads: 200 px available with 20 px pads
        // for a 200 px shape gives 0.8 of the designed size.
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            designedTextSize * ((available - pad * 2) / designedWidth))
        // Measured again because the scaled font need not be exactly proportional.
        return paint.measureText(HINT) / 23.0f
    }

    init {
        background = null
        typeface = Typeface.MONOSPACE
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setSingleLine(true)
        // The value is a Latin code, not locale text: keep it left→right even
        // under a system RTL locale.
        textDirection = View.TEXT_DIRECTION_LTR
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        // No padding, so the text width matches the measured code shape.
        setPadding(0, 0, 0, 0)
    }

    companion object {
        /** Template of the code shape, used to measure the row width. */
        const val HINT = "XXXXX-XXXXX-XXXXX-XXXXX"
    }
}
