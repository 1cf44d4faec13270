package ai.gardenex.app

/**
 * A coarse land mask of the Earth and the map frame it is drawn in.
 *
 * The frame spans longitude -180..180 in 3° columns and latitude 78 N..57 S in 2.7° rows. A cell
 * is land when its centre falls inside the rough coastline outlines below.
 */
object WorldMap {
    const val COLUMNS = 120
    const val ROWS = 50
    const val NORTH = 78.0
    const val SOUTH = -57.0

    /**
     * (lon, lat) pairs in whole degrees. Land lies inside an odd number of outlines, so the Black
     * and Caspian Seas inside Eurasia are water.
     */
    private val outlines = listOf(
        // North and Central America
        intArrayOf(-166,68, -156,71, -96,69, -95,72, -86,70, -82,67, -94,61, -93,58, -82,55,
            -80,51, -78,55, -78,62, -72,62, -65,60, -57,52, -64,50, -61,46, -74,40, -76,35, -81,31,
            -80,25, -85,30, -94,29, -97,27, -95,19, -87,21, -88,16, -84,16, -83,11, -80,9, -77,8,
            -80,7, -86,12, -105,20, -106,23, -114,30, -110,23, -113,25, -121,35, -124,40, -124,47,
            -134,57, -140,60, -148,61, -164,55, -158,59, -162,59, -165,61, -161,64, -166,65),
        intArrayOf(-125,71, -124,74, -117,75, -114,73, -101,72, -102,70),
        intArrayOf(-122,76, -110,79, -70,79, -80,75),
        intArrayOf(-80,63, -65,62, -62,67, -76,73, -90,74, -88,71, -73,67),
        intArrayOf(-73,78, -66,76, -58,76, -50,64, -44,60, -40,65, -22,70, -18,78, -40,83),
        intArrayOf(-24,64, -22,66, -15,67, -13,65),
        intArrayOf(-59,48, -55,52, -53,47),
        intArrayOf(-85,22, -80,23, -74,20),
        intArrayOf(-75,19, -72,21, -68,19),
        // South America
        intArrayOf(-76,11, -64,11, -60,8, -52,5, -50,0, -35,-5, -39,-13, -41,-22, -48,-26, -53,-34,
            -58,-35, -58,-38, -62,-39, -65,-41, -69,-51, -65,-55, -72,-54, -75,-52, -74,-40,
            -71,-32, -70,-18, -77,-13, -81,-5),
        // Africa and Madagascar
        intArrayOf(32,31, 20,32, 19,30, 11,33, 11,37, 3,37, -2,35, -6,36, -17,21, -17,12, -11,7,
            -8,4, 9,4, 9,-1, 13,-10, 12,-17, 15,-27, 20,-35, 26,-34, 33,-26, 35,-20, 40,-15, 40,-4,
            49,6, 51,12, 44,10, 40,15),
        intArrayOf(44,-25, 47,-25, 51,-16, 49,-12, 44,-17, 43,-22),
        // Eurasia, from Portugal round Scandinavia, Siberia and Asia
        intArrayOf(-9,37, -9,43, -2,43, -1,46, -5,48, -2,49, 5,53, 9,54, 10,58, 11,54, 21,55,
            21,63, 25,66, 22,66, 17,62, 19,60, 16,56, 13,55, 11,59, 5,59, 5,62, 11,65, 15,69,
            36,69, 41,67, 35,66, 35,64, 44,66, 44,68, 53,69, 66,70, 68,73, 71,73, 72,67, 75,68,
            75,72, 104,78, 113,76, 114,74, 150,72, 160,70, 180,69, 180,65, 170,60, 163,58, 160,53,
            157,51, 156,57, 162,62, 156,62, 152,59, 143,59, 137,55, 141,53, 140,48, 130,42, 127,34,
            125,39, 122,41, 119,37, 122,37, 119,35, 122,30, 117,23, 106,20, 109,11, 105,9, 100,13,
            99,10, 104,1, 98,8, 98,16, 94,16, 92,22, 80,15, 80,10, 77,8, 73,16, 73,21, 70,21,
            67,25, 58,26, 51,28, 48,30, 52,24, 56,26, 60,22, 55,17, 43,13, 34,31, 36,37, 28,37,
            26,41, 21,37, 19,42, 12,45, 18,40, 16,38, 8,44, 3,43, -2,37),
        intArrayOf(28,41, 28,44, 30,46, 38,47, 42,42, 36,42),
        intArrayOf(47,45, 53,46, 51,44, 54,37, 49,38),
        // Islands of Europe and northern Asia
        intArrayOf(-6,50, 2,51, 2,53, -6,59, -6,56, -3,54),
        intArrayOf(-10,51, -6,52, -6,55, -8,56),
        intArrayOf(17,76, 27,79, 11,80),
        intArrayOf(52,71, 57,75, 69,77, 56,73, 57,71),
        intArrayOf(-180,69, -170,66, -180,65),
        // East and South-East Asia
        intArrayOf(130,31, 132,33, 141,35, 140,41, 138,37, 130,34),
        intArrayOf(140,42, 146,43, 142,46),
        intArrayOf(142,46, 142,54, 144,49),
        intArrayOf(120,22, 121,26, 122,25, 122,22),
        intArrayOf(79,6, 79,9, 80,10, 83,8),
        intArrayOf(122,19, 124,14, 126,6, 122,7, 122,10, 120,14),
        intArrayOf(95,6, 106,-3, 106,-6, 101,-3, 95,3),
        intArrayOf(115,-7, 115,-9, 106,-7),
        intArrayOf(127,-8, 125,-10, 119,-10, 116,-9),
        intArrayOf(109,2, 113,3, 117,7, 119,5, 116,-4, 111,-3),
        intArrayOf(119,-6, 121,1, 125,2, 124,0, 121,0, 123,-5),
        intArrayOf(131,-1, 145,-4, 151,-10, 147,-10, 138,-8),
        // Australia and New Zealand
        intArrayOf(114,-22, 115,-34, 118,-35, 124,-33, 131,-32, 140,-38, 150,-37, 153,-28, 149,-21,
            146,-19, 142,-11, 140,-18, 136,-15, 137,-12, 130,-12, 130,-15, 125,-15, 122,-18),
        intArrayOf(144,-40, 148,-40, 146,-44),
        intArrayOf(172,-34, 179,-37, 175,-42),
        intArrayOf(174,-41, 171,-46, 166,-46),
    )

    /** Land flags by `row * COLUMNS + col`, computed on first use. */
    private val mask by lazy {
        BooleanArray(COLUMNS * ROWS) { i ->
            val lon = -180.0 + (i % COLUMNS + 0.5) * 360.0 / COLUMNS
            val lat = NORTH - (i / COLUMNS + 0.5) * (NORTH - SOUTH) / ROWS
            outlines.count { inside(it, lon, lat) } % 2 == 1
        }
    }

    /** Whether cell ([col], [row]) is land; false off the grid. */
    fun isLand(col: Int, row: Int): Boolean =
        col in 0 until COLUMNS && row in 0 until ROWS && mask[row * COLUMNS + col]

    /** Whether the point lies within the frame; NaN never does. */
    fun isInsideFrame(latitude: Double, longitude: Double): Boolean =
        latitude in SOUTH..NORTH && longitude in -180.0..180.0

    /** [longitude] as a 0..1 fraction of the frame's width, west to east. */
    fun fractionX(longitude: Double): Float = ((longitude + 180.0) / 360.0).toFloat()

    /** [latitude] as a 0..1 fraction of the frame's height, north to south. */
    fun fractionY(latitude: Double): Float = ((NORTH - latitude) / (NORTH - SOUTH)).toFloat()

    /** Even-odd ray test of ([x], [y]) against outline [o]. */
    private fun inside(o: IntArray, x: Double, y: Double): Boolean {
        var hit = false
        var j = o.size - 2
        for (i in o.indices step 2) {
            val yi = o[i + 1].toDouble(); val yj = o[j + 1].toDouble()
            if ((yi > y) != (yj > y) && x < o[i] + (y - yi) * (o[j] - o[i]) / (yj - yi)) hit = !hit
            j = i
        }
        return hit
    }
}
