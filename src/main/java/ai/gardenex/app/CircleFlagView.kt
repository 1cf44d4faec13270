package ai.gardenex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/** A country flag drawn as an emoji regional-indicator glyph, clipped to a circle
 *  so it fills the circle rather than sitting letterboxed inside it.
 *
 *  If the platform paint has no glyph for the flag, the country code's first two
 *  letters ([initials]) are drawn on a filled circle instead.
 *  Empty [countryCode] draws the blank filled circle. */
class CircleFlagView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** Letters drawn when no platform flag glyph is available. */
    private var initials: String = ""

    /** 2-letter ISO country code. Assigning it recomputes the regional-indicator
     *  glyph, derives the initials, and triggers a redraw. */
    var countryCode: String = ""
        set(value) {
            field = value.trim().uppercase()
            initials = field.take(2)
            // The glyph check runs once per assignment, not per draw. A null glyph means onDraw
            // uses the initials.
            glyph = regionalIndicator(field)?.takeIf { Paint().hasGlyph(it) }
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bounds = Rect()
    private var glyph: String? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = min(width, height).toFloat()
        // Before layout the size is zero, so nothing is drawn.
        if (d <= 0f) return
        val cx = width / 2f
        val cy = height / 2f
        val r = d / 2f

        // The clip is undone before the rim is drawn, so the rim stroke is not clipped to the
        // circle.
        val save = canvas.save()
        val clip = Path().apply { addCircle(cx, cy, r, Path.Direction.CW) }
        canvas.clipPath(clip)

        val flag = glyph
        if (flag != null) {
            // The emoji is clipped to the circle so any non-square glyph is
            // center-cropped rather than letterboxed.
            paint.textAlign = Paint.Align.CENTER
            // The paint is shared, so this resets the bold typeface an earlier fallback draw may
            // have left.
            paint.typeface = Typeface.DEFAULT
            // It also resets the rim's translucent colour, which would otherwise fade the flag.
            paint.color = Color.BLACK
            // Start near the circle size, then scale by the font's ascent/descent
            // height so the glyph slightly overfills the circle.
            paint.textSize = d * 1.02f
            val fm = paint.fontMetrics
            val inkH = fm.descent - fm.ascent
            if (inkH > 0f) {
                // The ink height scales with text size, so it becomes 1.16 × d. With d = 100 and a
                // measured 120 at size 102, the size becomes about 98.6.
                paint.textSize *= d * 1.16f / inkH
            }
            // Re-measure after sizing, then centre the text vertically on the circle.
            val fmS = paint.fontMetrics
            // Ascent is negative, so this puts the midpoint between ascent and descent on cy.
            val baseline = cy - (fmS.ascent + fmS.descent) / 2f
            canvas.drawText(flag, cx, baseline, paint)
        } else {
            // No flag glyph available: draw the initials on a filled circle.
            paint.color = Color.parseColor("#173A61")
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, r, paint)
            paint.color = Color.parseColor("#CFE2F5")
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = d * 0.42f
            paint.getTextBounds(initials, 0, initials.length, bounds)
            // This centres uppercase initials by their measured bounds, not by font metrics.
            canvas.drawText(initials, cx, cy + bounds.height() / 2f, paint)
        }
        canvas.restoreToCount(save)

        // Thin rim so the circle reads crisply against the background.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = d * 0.045f
        paint.color = Color.argb(70, 201, 223, 245)
        // Insetting by half the stroke keeps the whole rim inside the view.
        canvas.drawCircle(cx, cy, r - paint.strokeWidth / 2f, paint)
        // The glyph branch never sets the style, so leaving it on STROKE would draw the flag
        // outlined.
        paint.style = Paint.Style.FILL
    }

    /** Country code (ISO 3166-1 alpha-2) -> its regional-indicator pair, e.g. "CZ"
     *  -> U+1F1E8 U+1F1FF, which an emoji font composes into the flag.
     *  Returns null for anything but a 2-letter code. */
    private fun regionalIndicator(code: String): String? {
        if (code.length != 2 || !code.all { it in 'A'..'Z' }) return null
        // For example, 'C' maps to 0x1F1E6 + 2 = 0x1F1E8. toChars gives a surrogate pair because
        // it lies above U+FFFF.
        return code.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }
}
