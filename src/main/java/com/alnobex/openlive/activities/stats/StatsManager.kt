package com.alnobex.openlive.activities.stats

/**
 * Holds whether call statistics are collected.
 */
class StatsManager {

    private var mEnabled = false

    fun enableStats(enabled: Boolean) {
        mEnabled = enabled
    }

    fun isEnabled(): Boolean {
        return mEnabled
    }
}
