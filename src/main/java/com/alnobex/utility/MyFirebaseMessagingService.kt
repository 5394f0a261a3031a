package com.alnobex.utility

import android.content.Intent
import com.alnobex.activities.IncomingCallActivity
import com.alnobex.models.CallModel
import com.alnobex.presenter.UserPresenter
import com.alnobex.views.IUserView
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus

/**
 * Receives the pushes: a call push (type NOTIFI_CALL, the CallModel as JSON under "data") rings
 * IncomingCallActivity, answers busy while a call is on, or ends the ringing when the caller gives
 * up; every other push is shown by NotificationUtils.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        if (data["type"] != Constants.NOTIFI_CALL) {
            NotificationUtils(this).showNotificationMessage(remoteMessage)
            return
        }
        val callModel = Gson().fromJson(data["data"], CallModel::class.java) ?: return
        when {
            callModel.status == "end" -> EventBus.getDefault().post(callModel)
            Constants.callingRoomID != null -> MyApplication.mAppInstance.getChatManager().joinChannelAndUserBusy(callModel.roomId.toString())
            else -> {
                callModel.isIncoming = true
                startActivity(Intent(this, IncomingCallActivity::class.java)
                    .putExtra(Constants.NOTIFI_MODEL, callModel)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    override fun onNewToken(token: String) {
        if (!MyApplication.mAppInstance.prefManager.getLogin()) return
        UserPresenter(this).apply {
            setView(object : IUserView() {
                override fun enableLoadingBar(enable: Boolean) {}
                override fun onError(reason: String) {}
                override fun onTokenExpired() {}
            })
        }.updateFirebaseToken(token)
        FireHelper(this, null).sendFCMToken(token)
    }
}
