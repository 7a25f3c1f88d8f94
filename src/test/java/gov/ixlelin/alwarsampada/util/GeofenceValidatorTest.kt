/*
 * Checks GeofenceValidator's boundary and coordinate checks. The polygon has 5 points, with the
 * last equal to the first and 4 distinct, so it is a closed four-corner ring, and its centre lies
 * inside. validateCoordinates gives null for a point that passes and a message otherwise. The
 * corner (MIN_LAT, MAX_LNG) passes, so the edges count as inside, while 28.2501, a null latitude
 * and NaN all fail.
 */
package gov.ixlelin.alwarsampada.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeofenceValidatorTest {
    @Test
    fun boundaryPolygonClosesAndTheCentreLiesInside() {
        val polygon = GeofenceValidator.getAlwarBoundaryPolygon()
        assertEquals(5, polygon.size)
        assertEquals(polygon.first(), polygon.last())
        assertEquals(4, polygon.toSet().size)
        val centre = GeofenceValidator.getCenterPoint()
        assertTrue(GeofenceValidator.isWithinAlwar(centre.latitude, centre.longitude))
    }

    @Test
    fun edgesPassWhileOutsideMissingAndNaNFail() {
        assertNull(GeofenceValidator.validateCoordinates(GeofenceValidator.MIN_LAT, GeofenceValidator.MAX_LNG))
        assertTrue(GeofenceValidator.validateCoordinates(28.2501, 76.6)!!.startsWith("Geofence Violation"))
        assertTrue(GeofenceValidator.validateCoordinates(null, 76.6)!!.startsWith("GPS coordinates are missing"))
        assertFalse(GeofenceValidator.isWithinAlwar(Double.NaN, 76.6))
    }
}
