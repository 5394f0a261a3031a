package com.alnobex.utility

import com.google.android.gms.maps.model.LatLng

/**
 * A way to find the point a given fraction of the way between two positions, used to move a map
 * marker smoothly.
 */
interface LatLngInterpolator {

    fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng

    /**
     * Along the great circle between the two points (the shortest path on the globe).
     */
    class Spherical : LatLngInterpolator {
        override fun interpolate(fraction: Float, a: LatLng, b: LatLng): LatLng {
            val fromLat = Math.toRadians(a.latitude)
            val fromLng = Math.toRadians(a.longitude)
            val toLat = Math.toRadians(b.latitude)
            val toLng = Math.toRadians(b.longitude)
            val cosFromLat = Math.cos(fromLat)
            val cosToLat = Math.cos(toLat)

            // Angle between the two points, from the haversine formula.
            val angle = computeAngleBetween(fromLat, fromLng, toLat, toLng)
            val sinAngle = Math.sin(angle)
            if (sinAngle < 1E-6) {
                return LatLng(a.latitude + fraction * (b.latitude - a.latitude), a.longitude + fraction * (b.longitude - a.longitude))
            }
            val partA = Math.sin((1 - fraction) * angle) / sinAngle
            val partB = Math.sin(fraction * angle) / sinAngle

            // Interpolate the two points as unit vectors, then convert back to latitude and longitude.
            val x = partA * cosFromLat * Math.cos(fromLng) + partB * cosToLat * Math.cos(toLng)
            val y = partA * cosFromLat * Math.sin(fromLng) + partB * cosToLat * Math.sin(toLng)
            val z = partA * Math.sin(fromLat) + partB * Math.sin(toLat)

            val lat = Math.atan2(z, Math.sqrt(x * x + y * y))
            val lng = Math.atan2(y, x)
            return LatLng(Math.toDegrees(lat), Math.toDegrees(lng))
        }

        private fun computeAngleBetween(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
            val dLat = fromLat - toLat
            val dLng = fromLng - toLng
            return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2.0) +
                    Math.cos(fromLat) * Math.cos(toLat) * Math.pow(Math.sin(dLng / 2), 2.0)))
        }
    }
}
