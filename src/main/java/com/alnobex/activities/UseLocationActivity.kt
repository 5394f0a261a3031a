/*
 * Sends the user to the system location settings screen. This happens once when the activity is
 * created if the GPS provider is off, and again on every tap of mSkip.
 */
package com.alnobex.activities

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import com.alnobex.R

class UseLocationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_use_location)
        CheckGpsStatus()
        onClick()
    }


    private fun onClick() {
        findViewById<Button>(R.id.mSkip).setOnClickListener {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    /**
     * GPS state is read only here, during onCreate, so turning GPS on later is not noticed while
     * the activity lives.
     */
    private fun CheckGpsStatus() {
        val locationManager = baseContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val GpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!GpsStatus) {
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }


}
