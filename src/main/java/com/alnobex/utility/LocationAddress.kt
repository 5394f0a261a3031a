package com.alnobex.utility

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message

/**
 * Looks up the city of a point with the platform Geocoder on a background thread and posts the
 * answer to the given handler, so it arrives on the handler's thread (the main thread for a
 * Handler made there). The message data holds "city"; the key is left out when no city is found or
 * the lookup fails.
 */
object LocationAddress {

    fun getAddressFromLocation(latitude: Double, longitude: Double, context: Context, handler: Handler) {
        val appContext = context.applicationContext
        Thread {
            var city: String? = null
            val addresses = Constants.getAddressesFromGeoCoder(appContext, latitude, longitude)
            if (addresses != null && addresses.isNotEmpty()) {
                val address = addresses[0]
                // Some places have no locality; the district or the province is the nearest name.
                city = address.locality ?: address.subAdminArea ?: address.adminArea
            }
            val message = Message.obtain(handler)
            val bundle = Bundle()
            if (city != null) bundle.putString("city", city)
            message.data = bundle
            message.sendToTarget()
        }.start()
    }
}
