package com.alnobex.activities.videoCall.openlive.model

/**
 * The channel the worker's engine was last asked to join, and the uid asked for (0 lets the engine
 * pick one).
 */
class EngineConfig {

    @JvmField
    var mUid: Int = 0

    @JvmField
    var mChannel: String? = null
}
