package ai.gardenex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.hypot

/**
 * "Network Graph" world map. A decorative, non-interactive hub-and-mesh:
 * the real gateway PoPs drawn as glowing nodes over a subtly stippled world
 * map. When several plottable locations exist they're joined by faint curved
 * connections (the mesh). It carries no touch handling and stays out of the
 * accessibility tree.
 */
class WorldMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** One plotted point. [emphasised] marks the currently-selected node. */
    data class Node(
        val latitude: Double,
        val longitude: Double,
        val emphasised: Boolean = false,
    )

    companion object {
        /** Builds plottable map [Node]s from geolocated gateways, emphasising [emphasisedLocationId]. */
        fun nodesFor(
            gateways: List<Api.GatewayInfo>,
            emphasisedLocationId: String?,
        ): List<Node> = GatewayGeo.plottable(gateways).map { (gw, coord) ->
            Node(
                latitude = coord.latitude,
                longitude = coord.longitude,
                emphasised = gw.locationId == emphasisedLocationId,
            )
        }
    }

    var nodes: List<Node> = emptyList()
        set(value) { field = value; invalidate() }

    /** 0..1 overall strength — scales every alpha in the graph. */
    var intensity: Float = 1f
        set(value) { field = value.coerceIn(0f, 1f); dotField = null; invalidate() }

    /** Draw the hub-and-mesh connection lines between plottable points. */
    var showLinks: Boolean = true
        set(value) { field = value; invalidate() }

    /** Fade dots out towards the screen edges (the "command centre" vignette). */
    var vignette: Boolean = true
        set(value) { field = value; dotField = null; invalidate() }

    private var dotField: Bitmap? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linkPath = Path()

    init {
        // Pure decoration: must never surface in TalkBack.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        // Software layer for the glow shader.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        dotField = null // the stipple depends on width/height
    }

    override fun onDetachedFromWindow() {
        // Drops the bitmap; the next draw after reattaching rebuilds it.
        dotField = null
        super.onDetachedFromWindow()
    }

    // ── Stippled land field (cached) ────────────────────────────────────────

    private fun dotField(): Bitmap? {
        dotField?.let { return it }
        val w = width
        val h = height
        // Not laid out yet; onDraw then skips the stipple and rebuilds it later.
        if (w <= 0 || h <= 0) return null

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // The land grid is 120 columns by 50 rows.
        val cellW = w.toFloat() / WorldMap.COLUMNS
        val cellH = h.toFloat() / WorldMap.ROWS
        // A 1200×500 view gives 10 px cells and r = 3; the 0.7 floor keeps dots visible on tiny
        // views.
        val r = (minOf(cellW, cellH) * 0.30f).coerceAtLeast(0.7f)
        val dot = Paint(Paint.ANTI_ALIAS_FLAG)
        val cx = w / 2f
        val cy = h / 2f
        // Half the diagonal, so d reaches 1 exactly at the corners.
        val maxDist = hypot(cx, cy)

        for (row in 0 until WorldMap.ROWS) {
            for (col in 0 until WorldMap.COLUMNS) {
                if (!WorldMap.isLand(col, row)) continue
                val px = (col + 0.5f) * cellW
                val py = (row + 0.5f) * cellH
                // With the vignette, alpha falls from 88·intensity at the centre to 30% of that at
                // the corners, e.g. 88 to about 26 at full intensity.
                val baseAlpha = 88f * intensity
                val alpha = if (!vignette) baseAlpha else {
                    val d = (hypot(px - cx, py - cy) / maxDist).coerceIn(0f, 1f)
                    baseAlpha * (1f - 0.7f * d)
                }
                val a = alpha.toInt().coerceIn(0, 255)
                dot.color = Color.argb(a, 0x6F, 0xB6, 0xE8) // Electric Blue stipple
                canvas.drawCircle(px, py, r, dot)
            }
        }
        dotField = bmp
        return bmp
    }

    // ── Draw ────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        dotField()?.let { canvas.drawBitmap(it, 0f, 0f, null) }
        if (nodes.isEmpty()) return

        val pts = nodes.map { n ->
            floatArrayOf(
                WorldMap.fractionX(n.longitude) * width,
                WorldMap.fractionY(n.latitude) * height,
            )
        }

        // Drawn before the nodes so the arcs sit underneath them.
        if (showLinks && pts.size > 1) drawMesh(canvas, pts)

        // Core size scales with the map but stays legible at every density.
        val radius = (minOf(width, height) * 0.055f).coerceIn(9f, 30f)

        for (idx in nodes.indices) {
            val x = pts[idx][0]
            val y = pts[idx][1]
            val node = nodes[idx]

            val r = if (node.emphasised) radius * 1.45f else radius
            // Soft outer glow (Deep Cyan).
            paint.shader = RadialGradient(
                x, y, r,
                Color.argb(clampToByte(120f * intensity), 0x39, 0xDD, 0xF4), 0,
                Shader.TileMode.CLAMP,
            )
            paint.style = Paint.Style.FILL
            canvas.drawCircle(x, y, r, paint)
            // Cleared so the core and ring use the flat colour, not the gradient.
            paint.shader = null

            // Bright core.
            val core = (radius * 0.215f * if (node.emphasised) 1.45f else 1f).coerceAtLeast(1.6f)
            paint.color = Color.argb(clampToByte(235f * intensity), 0x9C, 0xF3, 0xFF)
            canvas.drawCircle(x, y, core, paint)

            if (node.emphasised) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = (radius * 0.085f).coerceAtLeast(1f)
                paint.color = Color.argb(clampToByte(190f * intensity), 0x39, 0xDD, 0xF4)
                canvas.drawCircle(x, y, radius * 0.62f, paint)
                // The shared paint goes back to FILL, which the next node's core relies on.
                paint.style = Paint.Style.FILL
            }
        }
    }

    /**
     * The hub-and-mesh: a faint quadratic arc between each point's two
     * nearest neighbours, so several PoPs read as one relay fabric.
     */
    private fun drawMesh(canvas: Canvas, pts: List<FloatArray>) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = (minOf(width, height) * 0.0035f).coerceIn(0.8f, 2f)
        paint.color = Color.argb(clampToByte(58f * intensity), 0x39, 0xDD, 0xF4)

        val drawn = HashSet<Long>()
        for (i in pts.indices) {
            // With only two points each has a single neighbour, so take(2) returns fewer than two.
            val nearest = pts.indices.filter { it != i }
                .sortedBy { k -> hypot(pts[k][0] - pts[i][0], pts[k][1] - pts[i][1]) }
                .take(2)
            for (j in nearest) {
                // Each undirected pair gets one key, smaller index first, so (3,7) and (7,3) both
                // map to 3007 and the arc is drawn once; keys stay distinct while indices are
                // below 1000.
                val key = if (i < j) i * 1000L + j else j * 1000L + i
                if (!drawn.add(key)) continue
                val x1 = pts[i][0]; val y1 = pts[i][1]
                val x2 = pts[j][0]; val y2 = pts[j][1]
                val mx = (x1 + x2) / 2f
                val my = (y1 + y2) / 2f
                val dx = x2 - x1
                val dy = y2 - y1
                val dist = hypot(dx, dy)
                // Bow perpendicular to the chord by 13 %.
                val bow = dist * 0.13f
                // The control point sits off the midpoint along the chord's normal (-dy, dx); a
                // 100 px chord bows 13 px.
                val ctrlX = mx - (dy / dist) * bow
                val ctrlY = my + (dx / dist) * bow
                linkPath.reset()
                linkPath.moveTo(x1, y1)
                // Dividing by a near-zero dist gives a NaN or infinite control point, so
                // coincident points get a straight line instead.
                if (dist < 1f) linkPath.lineTo(x2, y2)
                else linkPath.quadTo(ctrlX, ctrlY, x2, y2)
                canvas.drawPath(linkPath, paint)
            }
        }
        // Restores FILL for the node drawing that follows.
        paint.style = Paint.Style.FILL
    }

    private fun clampToByte(v: Float): Int = v.toInt().coerceIn(0, 255)
}
