package ai.gardenex.app

/**
 * Resolves a [Api.GatewayInfo]'s server coordinates to a map position.
 */
object GatewayGeo {
    /**
     * Returns [gateway]'s resolved position for the map, or null if it has no usable coordinates
     * or its position falls outside [WorldMap]'s frame.
     */
    fun forGateway(gateway: Api.GatewayInfo): Point? {
        val lat = gateway.latitude ?: return null
        val lng = gateway.longitude ?: return null
        // Rejects out-of-range values before the frame check; NaN also fails both range tests, so
        // it returns null here.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        // Valid coordinates may still fall outside the map's frame, so they're dropped too.
        if (!WorldMap.isInsideFrame(lat, lng)) return null
        return Point(lat, lng)
    }

    /** Pairs each gateway with its resolved [Point], dropping unplottable ones. */
    fun plottable(gateways: List<Api.GatewayInfo>): List<Pair<Api.GatewayInfo, Point>> =
        gateways.mapNotNull { g -> forGateway(g)?.let { g to it } }

    data class Point(val latitude: Double, val longitude: Double)
}
