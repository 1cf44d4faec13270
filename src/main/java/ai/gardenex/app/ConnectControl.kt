/*
 * Draws a state-colored connection button: a glowing ring with a center disc and glyph, plus an
 * optional pill-shaped action label below it. Setting visualState recolors everything through
 * accent(). For the four in-motion states it also starts a looping animator whose angle spins a
 * partial arc. animateTransitions and the window attach and detach callbacks start or stop that
 * same animator through updateAnimation. onDraw and onMeasure derive every size from the ring
 * diameter and the capsule constants, so the capsule lands just under the ring.
 */
package ai.gardenex.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class ConnectControl @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Shared by every shape in onDraw, so each step must set the style, color, shader and shadow
     * it needs rather than rely on earlier values.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * On API 28 and later the label gets an explicit 600 weight; older versions use the medium
     * sans-serif family.
     */
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 600, false)
        } else {
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
    }
    /**
     * Reused on each draw of the pill instead of allocating a rectangle per frame.
     */
    private val capsule = RectF()
    private var animator: ValueAnimator? = null
    /**
     * Start angle of the moving arc in degrees, 0 to 360. It keeps its last value when the
     * animator stops, so a still arc stays where it was.
     */
    private var sweep: Float = 0f

    /**
     * Each assignment restarts or stops the sweep and redraws, even when the value is unchanged.
     */
    var visualState: ConnectionVisualState = ConnectionVisualState.DISCONNECTED
        set(value) {
            field = value
            updateAnimation()
            invalidate()
        }

    var actionText: String = ""
        set(value) {
            field = value
            invalidate()
        }

    /** Labels the capsule is sized for, so its width stays put as the action text
     *  changes; only the text differs. */
    var sizingLabels: List<String> = emptyList()
        set(value) {
            field = value
            invalidate()
        }

    /** When false, the in-motion arc stays still. */
    var animateTransitions: Boolean = true
        set(value) {
            field = value
            updateAnimation()
        }

    init {
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // Software layer so the shadow layer renders on drawn shapes.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    private val density: Float
        get() = resources.displayMetrics.density

    /** Full diameter of the ring's glow; the visible ring (VISIBLE_RING_DP) is
     *  VISIBLE_FRACTION of it. */
    private val ringDiameter: Float get() = 197.4026f * density
    private val capsuleHeight: Float get() = CAPSULE_DP * density
    private val capsuleGap: Float get() = CAPSULE_GAP_DP * density

    /**
     * True for exactly the states that accent() maps to the in-motion color.
     */
    private val moving: Boolean
        get() = visualState == ConnectionVisualState.CONNECTING ||
            visualState == ConnectionVisualState.SWITCHING ||
            visualState == ConnectionVisualState.VERIFYING ||
            visualState == ConnectionVisualState.DISCONNECTING

    /**
     * Cancelling first keeps at most one animator running, however often the state changes. The
     * sweep runs only if the state is moving, transitions are allowed and system animations are
     * on; otherwise the arc is drawn at the last sweep angle. One turn takes 1.4 s at constant
     * speed.
     */
    private fun updateAnimation() {
        animator?.cancel()
        animator = null
        if (moving && animateTransitions && ValueAnimator.areAnimatorsEnabled()) {
            val motion = ValueAnimator.ofFloat(0f, 360f).apply {
                duration = 1_400
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    sweep = it.animatedValue as Float
                    invalidate()
                }
            }
            motion.start()
            animator = motion
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the sweep that onDetachedFromWindow cancelled, when the state is still moving.
        updateAnimation()
    }

    /**
     * Stops the endless animator so it no longer invalidates a view that has left the window.
     */
    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    /**
     * CONNECTED gets the green, the four moving states get the blue, and DISCONNECTED, ERROR and
     * CONNECTION_LOST fall to the red.
     */
    fun accent(): Int = when (visualState) {
        ConnectionVisualState.CONNECTED -> CONNECTED
        ConnectionVisualState.CONNECTING,
        ConnectionVisualState.SWITCHING,
        ConnectionVisualState.VERIFYING,
        ConnectionVisualState.DISCONNECTING,
        -> IN_MOTION
        else -> UNPROTECTED
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        // The ring fits in the space above the capsule.
        val topAvailable = min(width.toFloat(), height - capsuleHeight - capsuleGap)
        if (topAvailable <= 0f) return
        val diameter = min(ringDiameter, topAvailable)
        if (diameter <= 0f) return
        val cx = width / 2f
        val cy = diameter / 2f
        val accent = accent()
        val red = Color.red(accent)
        val green = Color.green(accent)
        val blue = Color.blue(accent)

        paint.style = Paint.Style.FILL
        // The glow is transparent at the center and edge and peaks at alpha 58 at 78 percent of
        // its radius, just outside the ring's centerline.
        paint.shader = RadialGradient(
            cx,
            cy,
            diameter * .5f,
            intArrayOf(Color.argb(0, red, green, blue), Color.argb(58, red, green, blue), Color.argb(0, red, green, blue)),
            floatArrayOf(0f, .78f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, diameter * .5f, paint)
        // Cleared so the ring and disc that follow draw in flat color, not the gradient.
        paint.shader = null

        // A radius of 0.385 of the diameter puts the ring's centerline at VISIBLE_FRACTION of the
        // glow's diameter.
        val radius = diameter * RING_STROKE_FRACTION
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = diameter * .036f
        // While moving, a faint full track sits under a 96 degree arc whose start angle is the
        // animated sweep.
        if (moving) {
            paint.color = Color.argb(58, red, green, blue)
            canvas.drawCircle(cx, cy, radius, paint)
            paint.color = accent
            canvas.drawArc(
                RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                sweep,
                96f,
                false,
                paint,
            )
        } else {
            paint.color = accent
            canvas.drawCircle(cx, cy, radius, paint)
        }

        val inner = diameter * .325f
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#07142A")
        // The dark center disc casts an accent-tinted shadow slightly downward. The shadow is
        // cleared before the rim and glyph so they draw without it.
        paint.setShadowLayer(diameter * .06f, 0f, diameter * .015f, Color.argb(120, red, green, blue))
        canvas.drawCircle(cx, cy, inner, paint)
        paint.clearShadowLayer()

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = diameter * .008f
        paint.color = Color.argb(90, red, green, blue)
        canvas.drawCircle(cx, cy, inner, paint)

        // The glyph is 64 dp unless that exceeds 34 percent of the diameter. At density 2 and a
        // 360 px ring, 128 px is capped to 122.4 px with an 18.4 px stroke.
        val icon = (GLYPH_DP * density).coerceAtMost(diameter * .34f)
        val iconStroke = icon * .15f
        paint.strokeWidth = iconStroke
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = accent
        val iconCy = cy + icon * .04f
        val arc = icon * .41666666f
        // The 312 degree arc starting at -66 degrees leaves a 48 degree opening centered straight
        // up. The line runs through that opening from above the arc down toward the center.
        canvas.drawArc(RectF(cx - arc, iconCy - arc, cx + arc, iconCy + arc), -66f, 312f, false, paint)
        canvas.drawLine(cx, iconCy - icon * .5833333f, cx, iconCy - icon * .073f, paint)
        paint.style = Paint.Style.FILL

        drawActionCapsule(canvas, cx, diameter)
    }

    private fun drawActionCapsule(canvas: Canvas, cx: Float, ring: Float) {
        if (actionText.isBlank()) return
        val text = actionText.uppercase(Locale.ROOT)
        // The capsule's top edge sits a fixed gap below the visible ring's bottom.
        val top = ring * .885f + capsuleGap
        val maxWidth = width * .94f
        // A view narrower than the capsule's minimum caps the minimum at the width, so coerceIn
        // below always gets a valid range.
        val minWidth = min(MIN_CAPSULE_DP * density, maxWidth)
        val horizontal = CAPSULE_PADDING_DP * density
        label.letterSpacing = 0.10f
        // Reset on every draw because the shrink loop below leaves a smaller size on the shared
        // label paint.
        label.textSize = CAPSULE_TEXT_DP * density
        // The widest uppercased sizing label sets the width; with no sizing labels, the current
        // text is measured instead.
        val longestWidth = sizingLabels.takeIf { it.isNotEmpty() }?.maxOf {
            label.measureText(it.uppercase(Locale.ROOT))
        } ?: label.measureText(text)
        // In a wide view at density 2, a 150 px label plus 36 px padding per side gives 222 px,
        // which is raised to the 264 px minimum.
        var capsuleWidth = (longestWidth + horizontal * 2f).coerceIn(minWidth, maxWidth)
        var textSize = CAPSULE_TEXT_DP * density
        // Shrinks the text by 1 dp per step while it overflows, stopping at 10 dp. At density 2, a
        // 28 px size can go to 26, 24, 22 and 20, then no further.
        while (label.measureText(text) + horizontal * 2f > capsuleWidth && textSize > MIN_TEXT_DP * density) {
            textSize -= density
            label.textSize = textSize
        }
        val translationWidth = label.measureText(text) + horizontal * 2f
        // A translated string may require a wider—but still compact and centered—pill.
        if (translationWidth > capsuleWidth) capsuleWidth = translationWidth.coerceAtMost(maxWidth)
        capsule.set(
            cx - capsuleWidth / 2f,
            top,
            cx + capsuleWidth / 2f,
            top + capsuleHeight,
        )
        val rounded = capsuleHeight / 2f
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#0A1626")
        // A dark rounded rectangle reaching 2 dp past each edge is drawn first, as an outline
        // around the pill.
        canvas.drawRoundRect(
            capsule.left - density * 2f,
            capsule.top - density * 2f,
            capsule.right + density * 2f,
            capsule.bottom + density * 2f,
            rounded + density * 2f,
            rounded + density * 2f,
            paint,
        )
        paint.color = ACTION_FILL
        canvas.drawRoundRect(capsule, rounded, rounded, paint)

        label.color = ACTION_TEXT
        val metrics = label.fontMetrics
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down
        // and centers the glyphs vertically.
        val baseline = capsule.centerY() - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(text, cx, baseline, label)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The view is the accessibility/touch target; the ring remains centered inside it.
        // ringDiameter (≈197.4dp) always exceeds 156dp.
        val desiredWidth = max(ringDiameter, 156f * density).toInt()
        // Height fits the visible ring, the gap below it and the capsule.
        val desiredHeight = (ringDiameter * .885f + capsuleGap + capsuleHeight).toInt()
        setMeasuredDimension(
            resolveSize(desiredWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec),
        )
    }

    companion object {
        // State colors: green protected, blue in motion, red unprotected.
        private val CONNECTED = Color.parseColor("#32E3A0")
        private val IN_MOTION = Color.parseColor("#438CFF")
        private val UNPROTECTED = Color.parseColor("#FF667A")
        private val ACTION_FILL = Color.parseColor("#39DDF4")
        private val ACTION_TEXT = Color.parseColor("#02101F")
        const val VISIBLE_FRACTION = 0.77f

        // Size of the visible ring in dp.
        private const val VISIBLE_RING_DP = 152f
        private const val GLYPH_DP = 64f
        private const val RING_STROKE_FRACTION = 0.385f
        private const val CAPSULE_DP = 48f
        private const val CAPSULE_GAP_DP = 16f
        private const val CAPSULE_TEXT_DP = 14f
        private const val CAPSULE_PADDING_DP = 18f
        private const val MIN_CAPSULE_DP = 132f
        private const val MIN_TEXT_DP = 10f
    }
}
