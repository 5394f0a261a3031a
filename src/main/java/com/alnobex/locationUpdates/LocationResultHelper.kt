package com.alnobex.locationUpdates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import com.alnobex.R
import java.text.DateFormat
import java.util.Date

/**
 * Keeps the latest batch of location updates of a live share: saves it as text in the default
 * SharedPreferences (the store LocationRequestHelper uses) and shows it as a notification.
 */
class LocationResultHelper(private val mContext: Context, private val mLocations: List<Location>) {

    // "2 location updates: 12 Mar 2024 15:05:00", or "Unknown location" for an empty batch.
    private fun getLocationResultTitle(): String {
        if (mLocations.isEmpty()) return "Unknown location"
        val count = mLocations.size
        val label = if (count == 1) "location update" else "location updates"
        return "$count $label: " + DateFormat.getDateTimeInstance().format(Date())
    }

    // One "(latitude, longitude)" line per location, in the order received.
    private fun getLocationResultText(): String {
        if (mLocations.isEmpty()) return "Unknown location"
        val sb = StringBuilder()
        for (location in mLocations) {
            sb.append("(")
            sb.append(location.latitude)
            sb.append(", ")
            sb.append(location.longitude)
            sb.append(")")
            sb.append("\n")
        }
        return sb.toString()
    }

    /**
     * Replaces the saved text with this batch: the title line, then one line per location.
     */
    fun saveResults() {
        PreferenceManager.getDefaultSharedPreferences(mContext)
                .edit()
                .putString(KEY_LOCATION_UPDATES_RESULT, getLocationResultTitle() + "\n" + getLocationResultText())
                .apply()
    }

    /**
     * Posts (or updates) the single live-location notification with this batch. Tapping it opens
     * the app.
     */
    fun showNotification() {
        val notificationManager = mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Live location", NotificationManager.IMPORTANCE_LOW)
            channel.description = "Updates while your live location is shared"
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.small_icon)
                .setContentTitle(getLocationResultTitle())
                .setContentText(getLocationResultText())
                .setStyle(NotificationCompat.BigTextStyle().bigText(getLocationResultText()))
                .setAutoCancel(true)

        val launchIntent = mContext.packageManager.getLaunchIntentForPackage(mContext.packageName)
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(mContext, 0, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }

        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    companion object {
        internal val KEY_LOCATION_UPDATES_RESULT = "location-update-result"
        private val CHANNEL_ID = "live_location"
        private val NOTIFICATION_ID = 4321

        /**
         * The text saved by the last saveResults(), or "" when nothing has been saved.
         */
        fun getSavedLocationResult(context: Context): String {
            return PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(KEY_LOCATION_UPDATES_RESULT, "") ?: ""
        }
    }
}
