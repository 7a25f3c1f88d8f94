package gov.ixlelin.alwarsampada.util

import org.osmdroid.util.GeoPoint

object GeofenceValidator {
    // Alwar District Boundary Coordinates
    const val MIN_LAT = 27.05
    /**
     * Each MIN must stay below its MAX, or the ranges are empty and every point fails.
     */
    const val MAX_LAT = 28.25
    const val MIN_LNG = 76.15
    const val MAX_LNG = 77.25
    
    // Default Center for Map
    const val CENTER_LAT = 27.5530
    const val CENTER_LNG = 76.6346
    const val DEFAULT_ZOOM = 11.0

    /**
     * Checks if the given latitude and longitude fall within the strict district boundary of Alwar.
     */
    fun isWithinAlwar(lat: Double?, lng: Double?): Boolean {
        if (lat == null || lng == null) return false

        // Inclusive box check: points on an edge pass, and NaN fails every comparison.
        return lat in MIN_LAT..MAX_LAT && lng in MIN_LNG..MAX_LNG
    }

    /**
     * Returns an error message if outside boundary, or null if valid.
     */
    fun validateCoordinates(lat: Double?, lng: Double?): String? {
        if (lat == null || lng == null) {
            return "GPS coordinates are missing. Please capture current location."
        }
        
        // Nulls returned earlier, so false here means outside the box.
        if (!isWithinAlwar(lat, lng)) {
            return "Geofence Violation: GPS ($lat, $lng) is outside Alwar District boundary " +
                   "($MIN_LAT°-$MAX_LAT°N, $MIN_LNG°-$MAX_LNG°E)."
        }

        return null
    }

    /**
     * Generates a rectangular boundary polygon for the map overlay.
     */
    fun getAlwarBoundaryPolygon(): List<GeoPoint> {
        return listOf(
            GeoPoint(MIN_LAT, MIN_LNG), // Bottom-Left
            GeoPoint(MAX_LAT, MIN_LNG), // Top-Left
            GeoPoint(MAX_LAT, MAX_LNG), // Top-Right
            GeoPoint(MIN_LAT, MAX_LNG), // Bottom-Right
            GeoPoint(MIN_LAT, MIN_LNG)  // Close Polygon
        )
    }

    fun getCenterPoint(): GeoPoint {
        return GeoPoint(CENTER_LAT, CENTER_LNG)
    }
}
