package com.alnobex.openlive.activities.rtc

/**
 * The video settings read from the saved preferences at start: the video profile index and
 * whether call statistics are shown.
 */
class EngineConfig {

    private var mVideoDimenIndex = 0
    private var mShowVideoStats = false

    fun getVideoDimenIndex(): Int {
        return mVideoDimenIndex
    }

    fun setVideoDimenIndex(index: Int) {
        mVideoDimenIndex = index
    }

    fun ifShowVideoStats(): Boolean {
        return mShowVideoStats
    }

    fun setIfShowVideoStats(show: Boolean) {
        mShowVideoStats = show
    }
}
