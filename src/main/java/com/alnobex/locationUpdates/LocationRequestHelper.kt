/*
 * Keeps the location-sharing state in the app's default SharedPreferences, with one fixed key per
 * value. Each accessor looks up the default preferences from the given Context every time, so this
 * object holds no state of its own. Any component with a Context sees the same values, and they
 * persist across process restarts. Setters use apply(), which updates memory at once and writes to
 * disk in the background. Getters fall back to false, null or 0 for keys never written.
 */
package com.alnobex.locationUpdates

import android.content.Context
import android.preference.PreferenceManager

/**
 * Class to manage the requesting state of the location updates, as well as store and lookup
 * the related sharing preferences.
 */
object LocationRequestHelper {

    /**
     * These strings are the stored key names. Renaming one leaves values saved under the old name
     * unreachable, because the getters would then read a key that was never written.
     */
    internal val KEY_LOCATION_UPDATES_REQUESTED = "location-updates-requested"
    internal val KEY_OWN_MESSAGE_ID = "own-message-id"
    internal val KEY_CHAT_ID = "chat_id"
    internal val KEY_CHAT_TYPE = "chat_type"
    internal val KEY_LOCATION_END_TIME = "location-updates-endtime"
    internal val KEY_STOP_SHARING = "location-stop-sharing"

    // SharedPreferences operations
    internal fun setRequesting(context: Context, value: Boolean) {
        // apply() returns without waiting for the disk write, yet a getRequesting call made right
        // afterwards still sees the new value, because the in-memory copy changes at once.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_LOCATION_UPDATES_REQUESTED, value)
                .apply()
    }

    internal fun getRequesting(context: Context): Boolean {
        // Returns false until something has been stored, for example on first launch, so "not
        // requesting" is the starting state.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_LOCATION_UPDATES_REQUESTED, false)
    }

    internal fun setStopSharing(context: Context, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_STOP_SHARING, value)
                .apply()
    }

    internal fun getStopSharing(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_STOP_SHARING, false)
    }

    internal fun setMessageId(context: Context, value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_OWN_MESSAGE_ID, value)
                .apply()
    }

    internal fun getMessageId(context: Context): String? {
        // Returns null when no message id has been stored; getChatType and getChatId fall back to
        // null the same way.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_OWN_MESSAGE_ID, null)
    }

    internal fun setChatType(context: Context, value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_CHAT_TYPE, value)
                .apply()

    }

    internal fun getChatType(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_CHAT_TYPE, null)
    }

    internal fun setChatId(context: Context, value: String?) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_CHAT_ID, value)
                .apply()

    }

    internal fun getChatId(context: Context): String? {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_CHAT_ID, null)
    }

    internal fun setEndTime(context: Context, value: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(KEY_LOCATION_END_TIME, value)
                .apply()
    }

    internal fun getEndTime(context: Context): Long {
        // Falls back to 0 when no end time has been stored, so a caller cannot tell an unset end
        // time from one stored as 0.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(KEY_LOCATION_END_TIME, 0)
    }
}
