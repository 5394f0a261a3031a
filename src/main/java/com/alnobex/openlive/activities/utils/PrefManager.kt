/*
 * Returns the app-private preferences file rtc_settings; every caller gets that same file,
 * whatever Context it passes.
 */
package com.alnobex.openlive.activities.utils

import android.content.Context
import android.content.SharedPreferences

object PrefManager {

    private const val PREF_NAME = "rtc_settings"

    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }
}
