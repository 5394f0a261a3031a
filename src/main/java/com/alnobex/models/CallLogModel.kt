package com.alnobex.models

import com.google.gson.annotations.SerializedName

/**
 * One entry of call-logs: who called whom, when, for how long, and by voice ("1") or video ("2").
 * A null total_call_time means the call was not answered.
 */
class CallLogModel {

    @SerializedName("call_at")
    var call_at: String? = null

    @SerializedName("total_call_time")
    var total_call_time: String? = null

    @SerializedName("call_type")
    var call_type: String? = null

    @SerializedName("sender")
    var sender: UserModel? = null

    @SerializedName("receiver")
    var receiver: UserModel? = null
}
