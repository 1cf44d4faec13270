package ai.gardenex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * A wireframe globe with region emphasis.
 *
 * It draws the ocean disc with its halo, a lat/lon graticule and land dots from [WorldMap] clipped
 * to the disc, route arcs and gateway nodes for [nodes], and a softer rim.
 *
 * Points are placed with an orthographic projection that culls the far hemisphere.
 */
class GlobeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** A point on the globe plus whether it is the emphasised (current/nearest) marker. */
    data class Node(val latitude: Double, val longitude: Double, val emphasised: Boolean = false)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    var nodes: List<Node> = emptyList(); set(value) { field = value; invalidate() }
    var centreLongitude: Double = DEFAULT_LONGITUDE; set(value) { field = value; invalidate() }
    var centreLatitude: Double = DEFAULT_LATITUDE; set(value) { field = value; invalidate() }

    /**
     * Rendered-pixel Y of the halo **apex** (the furthest disc pixel above the globe). While `NaN`
     * the globe sits at its default position. Once set, the globe is centred low enough that its
     * halo apex lands here.
     */
    var haloTopPx: Float = Float.NaN
        set(value) {
            // NaN never equals itself, so assigning NaN again still invalidates.
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        // The globe is a fixed backdrop — keep TalkBack off it.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Draw on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * The disc is 1.12 × the view width, so its sides overflow the view.
     */
    private val radius: Float get() = width * 0.56f
    private val centreX: Float get() = width * 0.5f
    /**
     * Where the globe is centred. With no measurement yet it is the default; once a [haloTopPx] is
     * set, it is solved so the halo's apex lands there — clamped between the default and a little
     * below the view's bottom edge.
     */
    private val centreY: Float
        get() {
            val default = height * 0.62f
            // Before layout width and height are 0, so the solve would be meaningless.
            if (haloTopPx.isNaN() || width <= 0 || height <= 0) return default
            val extended = radius * HALO_SCALE
            val solved = haloTopPx + extended
            // The apex is centreY - radius * HALO_SCALE, so centreY is solved as haloTopPx +
            // radius * 1.2. For example, width 1000 and height 1600 give radius 560; a haloTopPx
            // of 400 solves to 1072, inside 992..1689.6. The globe never sits higher than the
            // default.
            return solved.coerceIn(default, height + radius * 0.16f)
        }

    /** Rendered-pixel Y of the disc (limb) top. */
    val limbTopPx: Float get() = centreY - radius

    /** Rendered-pixel Y of the halo's topmost edge. */
    val haloTopEdgePx: Float get() = centreY - radius * HALO_SCALE

    /** Rendered-pixel Y 0.45 radii above the globe centre, an anchor for overlaid content. */
    val controlAnchorPx: Float get() = centreY - radius * 0.45f

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        val r = radius
        val cx = centreX
        val cy = centreY

        drawAtmosphere(canvas, cx, cy, r)
        drawBody(canvas, cx, cy, r)

        // Graticule and land are clipped to the disc; routes, nodes and the limb are drawn
        // unclipped on top.
        val detailSave = canvas.save()
        // The shared path is reset here. The clip must be in place before the graticule and land,
        // and restoreToCount drops it again.
        path.reset(); path.addCircle(cx, cy, r, Path.Direction.CW); canvas.clipPath(path)
        drawGraticule(canvas, cx, cy, r)
        drawLand(canvas, cx, cy, r)
        canvas.restoreToCount(detailSave)
        drawRoutes(canvas, cx, cy, r)
        drawNodes(canvas, cx, cy, r)
        drawLimb(canvas, cx, cy, r)
    }

    /** The outer cyan atmospheric haze, peaking just outside the disc edge. */
    private fun drawAtmosphere(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        paint.style = Paint.Style.FILL
        // Stops are fractions of 1.2r. The haze is clear out to about 1.01r, peaks near 1.15r and
        // is gone at 1.2r.
        val outer = RadialGradient(
            cx, cy, r * HALO_SCALE,
            intArrayOf(
                Color.TRANSPARENT,
                Color.argb(0, 0x39, 0xDD, 0xF4),
                Color.argb(46, 0x39, 0xDD, 0xF4),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.84f, 0.955f, 1f),
            Shader.TileMode.CLAMP,
        )
        paint.shader = outer
        canvas.drawCircle(cx, cy, r * HALO_SCALE, paint)
        // The shared paint is cleared of its shader so later colour fills aren't overridden.
        paint.shader = null
    }

    private fun drawBody(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // Ocean: a lit-from-upper-left sphere falling to deep matte navy at the rim.
        paint.style = Paint.Style.FILL
        // The highlight sits up-left of centre, and its 1.45r reach still covers the far rim.
        paint.shader = RadialGradient(
            cx - r * 0.34f, cy - r * 0.40f, r * 1.45f,
            intArrayOf(
                Color.parseColor("#123B63"),
                Color.parseColor("#0B2748"),
                Color.parseColor("#061529"),
                Color.parseColor("#030C18"),
            ),
            floatArrayOf(0f, 0.38f, 0.74f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, r, paint)
        paint.shader = null
    }

    /** A lat/lon grid projected to great circles, drawn as thin hairlines clipped to the disc. */
    private fun drawGraticule(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = (r * 0.0035f).coerceAtLeast(0.7f)
        paint.color = Color.argb(30, 0x7F, 0xC6, 0xF0)

        // Meridians every 30°.
        var lon = -180.0
        // Twelve meridians from -180° to 150°; 180° would repeat -180°.
        while (lon < 180.0) {
            path.reset()
            var pen = false // whether the path's pen is currently down
            for (s in 0..72) {
                // 73 samples from -88° to 88°, about 2.44° apart. The poles are left out.
                val lat = -88.0 + s.toFloat() / 72 * 176.0
                val p = project(lat, lon, cx, cy, r)
                // A hidden sample lifts the pen, so the line never crosses the far side.
                if (p == null) pen = false
                else if (pen) path.lineTo(p[0], p[1])
                else { path.moveTo(p[0], p[1]); pen = true }
            }
            canvas.drawPath(path, paint)
            lon += 30.0
        }
        // Parallels every 30° between -60..60 (not the pinched poles).
        var lat = -60.0
        // Five parallels: -60, -30, 0, 30, 60.
        while (lat <= 60.0) {
            path.reset()
            var pen = false
            for (s in 0..72) {
                val l = -180.0 + s.toFloat() / 72 * 360.0
                val p = project(lat, l, cx, cy, r)
                if (p == null) pen = false
                else if (pen) path.lineTo(p[0], p[1])
                else { path.moveTo(p[0], p[1]); pen = true }
            }
            canvas.drawPath(path, paint)
            lat += 30.0
        }
        paint.style = Paint.Style.FILL
    }

    /**
     * Strokes the curve [point] traces over 0..1 in 72 steps, lifting the pen wherever it passes
     * onto the hidden hemisphere.
     */
    private fun strokeArc(canvas: Canvas, cx: Float, cy: Float, r: Float, point: (Float) -> Pair<Double, Double>) {
        path.reset()
        var pen = false
        for (s in 0..72) {
            val (lat, lon) = point(s.toFloat() / 72)
            val p = project(lat, lon, cx, cy, r)
            if (p == null) pen = false
            else if (pen) path.lineTo(p[0], p[1])
            else { path.moveTo(p[0], p[1]); pen = true }
        }
        canvas.drawPath(path, paint)
    }

    /**
     * Land as depth-shaded, dithered dots. Near the top of the disc the dots fade and shrink, and
     * where they are faintest every other one is skipped.
     */
    private fun drawLand(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        val lonStep = 360.0 / WorldMap.COLUMNS
        // A separate paint, so the land dots always fill, whatever the shared paint was left as.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val dotR = (r * 0.0125f).coerceAtLeast(1.1f)
        for (row in 0 until WorldMap.ROWS) {
            // Rows are 2.7° tall (135° / 50) and taken at their centres. Row 0 is centred at
            // 76.65°.
            val lat = WorldMap.NORTH - (row + 0.5) * (WorldMap.NORTH - WorldMap.SOUTH) / WorldMap.ROWS
            for (col in 0 until WorldMap.COLUMNS) {
                if (!WorldMap.isLand(col, row)) continue
                val lon = -180.0 + (col + 0.5) * lonStep
                val p = project(lat, lon, cx, cy, r) ?: continue
                val depth = p[2]
                val t = ((p[1] - (cy - r)) / (2f * r)).coerceIn(0f, 1f)
                // t = 0 at the disc top gives 0.22; t = 0.17 gives 0.53; t = 0.34 and below it on
                // screen give 1.
                val limb = if (t >= UPPER_FADE_END) 1f else 0.22f + 0.62f * (t / UPPER_FADE_END).coerceIn(0f, 1f)
                // limb < 0.55 holds only for t below about 0.18. There a checkerboard of dots is
                // skipped.
                if (limb < 0.55f && (row + col) % 2 == 0) continue
                paint.color = Color.argb(
                    ((26 + 150 * depth) * limb).toInt().coerceIn(0, 255),
                    0x86, 0xD2, 0xFF,
                )
                // A facing dot in fully lit land is dotR. One at the limb in the faded band
                // shrinks to about 0.44 × dotR.
                val size = dotR * (0.55f + 0.45f * depth) * (0.72f + 0.28f * limb)
                canvas.drawCircle(p[0], p[1], size, paint)
            }
        }
    }

    /** Curved arcs between nearest gateways, visibility-shaded by back-face depth. */
    private fun drawRoutes(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        val projected = nodes
            .mapNotNull { node -> project(node.latitude, node.longitude, cx, cy, r)?.let { node to it } }
        // A single visible node has nothing to connect to.
        if (projected.size < 2) return

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = (r * 0.0055f).coerceIn(0.9f, 2.2f)
        paint.strokeCap = Paint.Cap.ROUND
        val drawn = HashSet<Long>()
        for (i in projected.indices) {
            // Each visible node links to its two nearest by on-screen distance, not by
            // great-circle distance.
            val nearest = projected.indices
                .filter { it != i }
                .sortedBy { hypot(projected[it].second[0] - projected[i].second[0], projected[it].second[1] - projected[i].second[1]) }
                .take(2)
            for (j in nearest) {
                // Builds one key per unordered pair so each edge is drawn once. Keys stay distinct
                // only while fewer than 1000 nodes are projected.
                val key = if (i < j) i * 1000L + j else j * 1000L + i
                if (!drawn.add(key)) continue
                val a = projected[i].second; val b = projected[j].second
                // Far-side edges fade out, echoing the wireframe; the arc also bows outward from
                // the centre for curvature.
                val depth = (a[2] + b[2]) / 2f
                paint.color = Color.argb((24 + 62 * depth).toInt().coerceIn(0, 255), 0x39, 0xDD, 0xF4)
                val mx = (a[0] + b[0]) / 2f; val my = (a[1] + b[1]) / 2f
                val inX = mx - cx; val inY = my - cy
                // Keeps the direction finite when the chord's midpoint lands on the disc centre.
                val inLen = hypot(inX, inY).coerceAtLeast(0.001f)
                // The control point is pushed away from the centre by 14% of the chord. A 100 px
                // chord bows about 14 px outward.
                val bulge = hypot(b[0] - a[0], b[1] - a[1]) * 0.14f
                path.reset()
                path.moveTo(a[0], a[1])
                path.quadTo(mx + inX / inLen * bulge, my + inY / inLen * bulge, b[0], b[1])
                canvas.drawPath(path, paint)
            }
        }
        paint.style = Paint.Style.FILL
    }

    /** Glowing gateway dots on the visible hemisphere; the emphasised node is larger and ringed. */
    private fun drawNodes(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        // With radius 560, 58.8 clamps to 34.
        val base = (r * 0.105f).coerceIn(9f, 34f)
        for (node in nodes) {
            val p = project(node.latitude, node.longitude, cx, cy, r) ?: continue
            val depth = p[2]
            // An emphasised node facing the camera scales by 1.5; a plain node near the limb by
            // about 0.62.
            val scale = (if (node.emphasised) 1.5f else 1f) * (0.62f + 0.38f * depth)
            // Outer glow.
            paint.style = Paint.Style.FILL
            paint.shader = RadialGradient(p[0], p[1], base * scale,
                Color.argb((150 * depth).toInt().coerceIn(0, 255), 0x39, 0xDD, 0xF4),
                Color.TRANSPARENT, Shader.TileMode.CLAMP)
            canvas.drawCircle(p[0], p[1], base * scale, paint)
            paint.shader = null
            // Core.
            paint.color = Color.argb((255 * (0.55f + 0.45f * depth)).toInt().coerceIn(0, 255), 0xC8, 0xF7, 0xFF)
            canvas.drawCircle(p[0], p[1], (base * 0.19f * scale).coerceAtLeast(1.5f), paint)
            if (node.emphasised) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = (base * 0.07f).coerceAtLeast(1f)
                paint.color = Color.argb(200, 0x39, 0xDD, 0xF4)
                // The ring uses base, not scale, so it stays a fixed size regardless of depth.
                canvas.drawCircle(p[0], p[1], base * 0.58f, paint)
                paint.style = Paint.Style.FILL
            }
        }
    }

    /** A crisp limb edge and the sunlit arc. */
    private fun drawLimb(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        paint.style = Paint.Style.STROKE
        // A soft mid-light bevel, then a brighter rim along the upper part of the disc.
        paint.strokeWidth = (r * 0.006f).coerceAtLeast(1f)
        paint.color = Color.argb(64, 0x6F, 0xD8, 0xFF)
        canvas.drawCircle(cx, cy, r, paint)
        paint.strokeWidth = (r * 0.012f).coerceAtLeast(1.6f)
        paint.color = Color.argb(120, 0x9C, 0xEA, 0xFF)
        // Android angles run clockwise from 3 o'clock. 196° through 344° covers the upper part of
        // the disc.
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 196f, 148f, false, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Orthographic projection of (lat, lon) onto the disc, or null past the visible hemisphere.
     * Returns `[x, y, depth]` (depth in 0..1, 1 = facing the camera).
     */
    private fun project(lat: Double, lon: Double, cx: Float, cy: Float, r: Float): FloatArray? {
        val lat1 = lat * PI / 180.0
        val lat0 = centreLatitude * PI / 180.0
        val dLon = (lon - centreLongitude) * PI / 180.0
        val cosC = sin(lat0) * sin(lat1) + cos(lat0) * cos(lat1) * cos(dLon)
        // The cosine of the angular distance from the view centre doubles as depth. Points with it
        // at or below 0.02 (about 89° away) are dropped, so strokes lift just short of the limb.
        // [facesViewer] must keep this same threshold.
        if (cosC <= 0.02) return null
        val x = cos(lat1) * sin(dLon)
        val y = cos(lat0) * sin(lat1) - sin(lat0) * cos(lat1) * cos(dLon)
        // Screen y grows downward, so the projected y is subtracted.
        return floatArrayOf(cx + (r * x).toFloat(), cy - (r * y).toFloat(), cosC.toFloat().coerceIn(0f, 1f))
    }

    /** The halo apex position that clears content ending at [bottomOfContent] by [clearance]. */
    fun haloTopForContent(bottomOfContent: Float, clearance: Float): Float = bottomOfContent + clearance

    companion object {
        /** The idle orientation. */
        const val DEFAULT_LATITUDE = 25.0
        const val DEFAULT_LONGITUDE = 2.0

        /** The halo reaches this many disc-radii out; the globe is centred so the halo apex clears the copy. */
        const val HALO_SCALE = 1.2f

        /** Fraction of the disc height, from its top, within which land dots fade. */
        private const val UPPER_FADE_END = 0.34f

        /** Plottable gateway nodes — [GatewayGeo.plottable] with the emphasised location marked. */
        fun nodesFor(
            gateways: List<Api.GatewayInfo>,
            emphasisedLocationId: String?,
        ): List<Node> = GatewayGeo.plottable(gateways).map { (info, point) ->
            Node(point.latitude, point.longitude, info.locationId == emphasisedLocationId)
        }

        /** The view's default/settle latitude for the current primary route. */
        fun viewLatitudeFor(node: Node?): Double {
            if (node == null) return DEFAULT_LATITUDE
            // Keeps the view centre within -52..62° so a far-north or far-south node doesn't tilt
            // the globe past that.
            return node.latitude.coerceIn(-52.0, 62.0)
        }

        /** The view's default/settle longitude for the current primary route. */
        fun viewLongitudeFor(node: Node?): Double {
            if (node == null) return DEFAULT_LONGITUDE
            return node.longitude
        }

        /**
         * Whether [node] faces a viewer centred at ([centreLatitude], [centreLongitude]) on the
         * orthographic disc — the same great-circle cosine test [project] culls back faces with.
         */
        fun facesViewer(
            node: Node, centreLatitude: Double, centreLongitude: Double,
        ): Boolean {
            val lat1 = node.latitude * PI / 180.0
            val lat0 = centreLatitude * PI / 180.0
            val dLon = (node.longitude - centreLongitude) * PI / 180.0
            // Must stay the exact complement of the cull in [project]: a node reported as facing
            // is one [project] will place, and vice versa.
            return sin(lat0) * sin(lat1) + cos(lat0) * cos(lat1) * cos(dLon) > 0.02
        }
    }
}
