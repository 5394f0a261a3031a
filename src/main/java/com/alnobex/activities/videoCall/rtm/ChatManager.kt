/*
 * Wraps an RTM client for call signalling. init creates the client, with a listener that only
 * logs, and then logs in under the stored user id. createAndJoinChannel keeps one tracked channel
 * in mRtmChannel and mRtmChannelId, and joinChannelAndUserBusy uses a separate channel that is not
 * tracked, only to send a busy text. leaveChannel leaves the tracked channel. init must run first,
 * because every other call goes through rtmClient with ?. and does nothing while it is null.
 */
package com.alnobex.activities.videoCall.rtm

import android.content.Context
import android.util.Log
import com.alnobex.R
import com.alnobex.utility.MyApplication
import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback
import io.agora.rtm.RtmChannel
import io.agora.rtm.RtmChannelAttribute
import io.agora.rtm.RtmChannelListener
import io.agora.rtm.RtmChannelMember
import io.agora.rtm.RtmClient
import io.agora.rtm.RtmClientListener
import io.agora.rtm.RtmMessage

class ChatManager(internal val mContext: Context) {
    /**
     * The one channel this class tracks. createAndJoinChannel sets it and leaveChannel reads it.
     */
    private var mRtmChannel: RtmChannel? = null
    /** Id of the channel held in mRtmChannel. */
    private var mRtmChannelId: String? = null

    /**
     * Stays null if createInstance throws, which turns login, join and busy calls into no-ops.
     */
    var rtmClient: RtmClient? = null


    fun init() {
        Log.e(TAG, "init  : ")
        val appId = mContext.getString(R.string.private_app_id)

        try {
            rtmClient = RtmClient.createInstance(mContext, appId, object : RtmClientListener {
                override fun onTokenExpired() {
                    Log.e(TAG, "onTokenExpired  : ")
                }

                override fun onConnectionStateChanged(state: Int, reason: Int) {
                    Log.e(TAG, "state  : $state    reason :  $reason")
                }

                override fun onMessageReceived(rtmMessage: RtmMessage?, peerId: String?) {
                    Log.e(TAG, "rtmMessage  : $rtmMessage    peerId :  $peerId")
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "Exception  : " + e.message)
            Log.e(TAG, Log.getStackTraceString(e))
        }


        // Runs even after a failed createInstance, and then skips the login because rtmClient is
        // null.
        doLogin()
    }

    /**
     * Logs in with a null token and the id kept by prefManager. The optional listener is notified
     * from the SDK callback, so the result arrives asynchronously.
     */
    internal fun doLogin(mListener: ChatManagerListener? = null) {
        val id = MyApplication.mAppInstance.prefManager.id

        rtmClient?.login(null, id, object : ResultCallback<Void> {
            override fun onSuccess(responseInfo: Void?) {
                mListener?.onSuccess()
                Log.e(TAG, "onSuccess   $responseInfo")
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                mListener?.onFailure()
                Log.e(TAG, "onFailure  $errorInfo")
            }
        })
    }


    fun createAndJoinChannel(mChannelId: String, mListener: RtmChannelListener) {

        Log.e(TAG, "mRtmChannel  :   $mRtmChannel")
        Log.e(TAG, "createAndJoinChannel  :   $mChannelId")
        // A channel of another room is left and released first. The same room is not left: an
        // answered call joins again the room its ringing screen joined, and a leave would tell
        // the caller that this side hung up.
        if (mRtmChannelId != mChannelId) mRtmChannel?.let { leaveAndRelease(it) }
        // If rtmClient is null, this overwrites the tracked channel with null while still
        // recording the new id.
        mRtmChannel = rtmClient?.createChannel(mChannelId, mListener)
        mRtmChannelId = mChannelId

        // The local copy lets the nullable field be used without further checks, and returns when
        // no channel could be created.
        val mRtmChannel = mRtmChannel ?: return

        mRtmChannel.join(object : ResultCallback<Void> {
            override fun onSuccess(votes: Void?) {
                Log.i(TAG, "join channel success")
            }

            override fun onFailure(errorInfo: ErrorInfo?) {
                // On error code 102, the code logs in again and then repeats the whole
                // create-and-join. The repeat has the same id, so the channel just created is not
                // left first.
                if (errorInfo != null && errorInfo.errorCode == 102) {
                    doLogin(object : ChatManagerListener {
                        override fun onSuccess() {
                            createAndJoinChannel(mChannelId, mListener)
                        }

                        override fun onFailure() {

                        }
                    })
                }
                Log.e(TAG, "join channel failed$errorInfo")
            }
        })

    }

    // Joins the channel only to send the "user busy" message to the other side.
    fun joinChannelAndUserBusy(mChannelId: String) {

        Log.e(TAG, "joinChannelAndUserBusy  :   $mChannelId")
        try {

            // Kept local and never stored in mRtmChannel. Only the member count is heard: once the
            // caller has gone (one member left), the channel is left and released, so the caller
            // still shows the busy reply first.
            var busyChannel: RtmChannel? = null
            busyChannel = rtmClient?.createChannel(mChannelId, object : RtmChannelListener {
                override fun onMemberCountUpdated(i: Int) {
                    // A count of 1 means only this side remains.
                    if (i == 1) busyChannel?.let { leaveAndRelease(it) }
                }

                override fun onAttributesUpdated(list: List<RtmChannelAttribute>?) {

                }

                override fun onMessageReceived(rtmMessage: RtmMessage?, rtmChannelMember: RtmChannelMember?) {

                }

                override fun onMemberJoined(rtmChannelMember: RtmChannelMember?) {

                }

                override fun onMemberLeft(rtmChannelMember: RtmChannelMember?) {

                }

            })
            val mRtmChannel = busyChannel

            mRtmChannel?.join(object : ResultCallback<Void> {
                override fun onSuccess(votes: Void?) {
                    // The text comes from the user_busy string resource on every read. setText is
                    // ignored, so the content cannot be changed.
                    val newMessage = object : RtmMessage() {
                        override fun setText(text: String?) {

                        }

                        override fun getText(): String {
                            return mContext.getString(R.string.user_busy)
                        }

                        override fun isOfflineMessage(): Boolean {
                            return false
                        }

                        override fun getServerReceivedTs(): Long {
                            return 0
                        }


                    }

                    // A null callback means a failed send is not reported.
                    mRtmChannel.sendMessage(newMessage, null)
                    Log.e(TAG, "join joinChannelAndUserBusy success")
                }

                override fun onFailure(errorInfo: ErrorInfo?) {
                    Log.e(TAG, "join joinChannelAndUserBusy failed$errorInfo")
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e.message + "")
        }

    }


    /**
     * The id is only logged. Whatever channel is tracked gets left, whether or not its id matches.
     * The channel is neither released nor cleared, so a later createAndJoinChannel for another
     * room leaves it again before releasing it.
     */
    fun leaveChannel(mChannelId: String) {


        Log.e(TAG, "mRtmChannel  :   $mRtmChannel")
        Log.e(TAG, "createAndJoinChannel  :   $mChannelId")
        if (mRtmChannel == null) {
            return
        }


        mRtmChannel?.leave(object : ResultCallback<Void> {


            override fun onSuccess(aVoid: Void?) {
                Log.e(TAG, "leave onSuccess $aVoid")
            }

            override fun onFailure(e: ErrorInfo?) {
                Log.e(TAG, "leave onFailure $e")
            }
        })


    }


    /**
     * Uses a null callback, and release follows at once without waiting for the leave to finish.
     */
    private fun leaveAndRelease(channel: RtmChannel) {
        channel.leave(null)
        channel.release()
    }

    companion object {
        internal val TAG = ChatManager::class.java.simpleName
    }

    /**
     * Reports the login result to callers of doLogin, for example the retry inside
     * createAndJoinChannel.
     */
    interface ChatManagerListener {
        fun onSuccess()

        fun onFailure()
    }
}
