package com.alnobex.utility

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.animation.AccelerateDecelerateInterpolator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/**
 * Moves a map marker smoothly to a new position.
 */
class MarkerAnimation {

    private val DURATION_MS = 3000f
    private val FRAME_MS = 16L

    /**
     * Steps the marker from where it is now to finalPosition over three seconds, one frame every
     * 16 ms on the main thread, easing in and out. The last frame puts it exactly on finalPosition.
     */
    fun animateMarkerToGB(marker: Marker, finalPosition: LatLng, latLngInterpolator: LatLngInterpolator) {
        val startPosition = marker.position
        val handler = Handler(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        val interpolator = AccelerateDecelerateInterpolator()

        handler.post(object : Runnable {
            override fun run() {
                val elapsed = SystemClock.uptimeMillis() - start
                val t = Math.min(1f, elapsed / DURATION_MS)
                val v = interpolator.getInterpolation(t)
                if (t < 1f) {
                    marker.position = latLngInterpolator.interpolate(v, startPosition, finalPosition)
                    handler.postDelayed(this, FRAME_MS)
                } else {
                    marker.position = finalPosition
                }
            }
        })
    }
}
