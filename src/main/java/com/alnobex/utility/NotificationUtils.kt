/*
 * Turns an incoming Firebase message into a system notification whose tap opens SplashActivity.
 * The public showNotificationMessage reads title, body and icon from the message's notification
 * part and copies routing fields from its data map into the launch intent according to the "type"
 * key. It also picks the channel id. The private overload wraps that intent in a PendingIntent and
 * hands it to showSmallNotification, which builds the notification, registers the channel on
 * Android O and later, and posts it. Other helpers download an image, play a bundled sound, clear
 * the tray and parse timestamps.
 */
package com.alnobex.utility

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import androidx.core.app.NotificationCompat
import com.alnobex.R
import com.alnobex.activities.SplashActivity
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.greenrobot.eventbus.EventBus

/**
 * Holds only the context, which is used to build intents, reach system services and load
 * resources.
 */
class NotificationUtils(private val mContext: Context) {

  /**
   * Messages without a notification title or body produce nothing. The channel stays
   * "NOTIFICATION_CHANNEL_ID" unless the type is the message or car-booking constant. The wallet
   * type also posts that constant on the default EventBus before the notification is shown.
   */
  fun showNotificationMessage(remoteMessage: RemoteMessage) {
    val title = remoteMessage.notification?.title
    val message = remoteMessage.notification?.body
    val iconUrl = remoteMessage.notification?.icon
    val data = remoteMessage.data
    val intent = Intent(mContext, SplashActivity::class.java)
    var channelID = "NOTIFICATION_CHANNEL_ID"
    if (title == null) return
    if (message == null) return
    Log.e(TAG, data.toString())
    if (data !=null && data.containsKey("type")) {
      intent.putExtra("type", data["type"])
      when (data["type"]) {
        Constants.NOTIFI_MESSAGE -> {
          channelID = Constants.NOTIFI_MESSAGE
          // When Constants.CHAT_ROOM_ID equals the data's room id, the method returns and no
          // notification is shown. A missing room_id becomes the string "null" here.
          if (Constants.CHAT_ROOM_ID == data["room_id"].toString()) {
            return
          }
          if (data.containsKey("room_id")) {
            intent.putExtra("room_id", data["room_id"])
          }
          if (data.containsKey("receiver_id")) {
            intent.putExtra("receiver_id", data["receiver_id"])
          }
          if (data.containsKey("sender_id")) {
            intent.putExtra("sender_id", data["sender_id"])
          }
        }
        Constants.NOTIFI_BOOK_CAR -> {
          channelID = Constants.NOTIFI_BOOK_CAR
          // The car-booking payload is forwarded to the activity as a single string extra.
          if (data.containsKey("data")) {
            intent.putExtra("data", data["data"].toString())
          }
        }
        Constants.NOTIFI_WALLET -> {
          EventBus.getDefault().post(Constants.NOTIFI_WALLET)
        }

      }
    }
    // The big image argument is null, so the private overload always goes to the text-only path.
    showNotificationMessage(title, message, intent, iconUrl, null, channelID)

  }

  // Showing notification with text only
  private fun showNotificationMessage(
      title: String,
      message: String,
      intent: Intent,
      mSmallImage: String?,
      mBigImage: String?,
      channelID: String
  ) {
    // A non-null but empty body also produces no notification.
    if (TextUtils.isEmpty(message)) return
    // With CLEAR_TOP and SINGLE_TOP, an existing SplashActivity receives the intent, and any
    // activities above it are cleared.
    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    // Each notification uses its own request code, so earlier PendingIntents stay valid and
    // each carries its own extras.
    val resultPendingIntent = PendingIntent.getActivity(
        mContext,
        System.currentTimeMillis().toInt(),
        intent,
        PendingIntent.FLAG_CANCEL_CURRENT
    )
    // The builder is bound to channelID, and showSmallNotification creates that channel before
    // notify.
    val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(mContext, channelID)
    // A null or empty big image means text-only. A URL is downloaded inside this call, and if the
    // download returns null, the text-only notification is used instead.
    if (TextUtils.isEmpty(mBigImage)) {
      showSmallNotification(mBuilder, mSmallImage, title, message, resultPendingIntent, channelID)
    } else {
      if (mBigImage != null) {
        if (mBigImage.length > 4 && Patterns.WEB_URL.matcher(mBigImage)
                .matches()
        ) {
          val bitmap = getBitmapFromURL(mBigImage)
          if (bitmap == null) {
            showSmallNotification(
                mBuilder,
                mSmallImage,
                title,
                message,
                resultPendingIntent,
                channelID
            )
          }
        }
      }
    }
  }

  /**
   * Showing small notification with text only
   */
  private fun showSmallNotification(
      mBuilder: NotificationCompat.Builder,
      icon: String?,
      title: String,
      message: String,
      resultPendingIntent: PendingIntent,
      channelID: String
  ) {
    Log.e(TAG, channelID)
    // BigTextStyle lets the expanded notification show the whole body instead of one truncated
    // line.
    val inboxStyle = NotificationCompat.BigTextStyle()
    inboxStyle.bigText(message)

    // The notification disappears when tapped. PRIORITY_MAX applies on devices before Android O,
    // where channels do not exist.
    val notification: Notification = mBuilder.setTicker(title).setAutoCancel(true).setContentTitle(title)
        .setContentIntent(resultPendingIntent)
        .setStyle(inboxStyle)
        .setSmallIcon(R.drawable.small_icon)
        .setContentText(message)
        .setPriority(Notification.PRIORITY_MAX)
        .build()

    val notificationManager = mContext.getSystemService(Context
        .NOTIFICATION_SERVICE) as NotificationManager
    // Build the notification, setup the channel and notify!
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val importance = NotificationManager.IMPORTANCE_HIGH
      val notificationChannel =
        NotificationChannel(channelID, "YOUR_CHANNEL_NAME", importance)
      notificationChannel.description = "YOUR_NOTIFICATION_CHANNEL_DISCRIPTION"
      notificationManager.createNotificationChannel(notificationChannel)
    }

    // The id is the current time truncated to Int, so each message gets a new entry instead of
    // replacing the previous one.
    notificationManager.notify(System.currentTimeMillis().toInt(), notification)
  }

  /**
   * Showing bigger notification with text and image
   */
  private fun showBigNotification(
      bitmap: Bitmap,
      mBuilder: NotificationCompat.Builder,
      icon: Int,
      title: String,
      message: String,
      timeStamp: String,
      resultPendingIntent: PendingIntent,
      alarmSound: Uri,
      channelID: String
  ) {
    val bigPictureStyle = NotificationCompat.BigPictureStyle()
    bigPictureStyle.setBigContentTitle(title)
    // Html.fromHtml strips markup so the summary line shows plain text.
    bigPictureStyle.setSummaryText(Html.fromHtml(message).toString())
    bigPictureStyle.bigPicture(bitmap)

    // The later setWhen overrides the 0 set here, and the later setSmallIcon replaces the icon
    // argument. That argument is still used to decode the large icon. If the timestamp fails to
    // parse, getTimeMilliSec returns 0.
    val notification: Notification = mBuilder.setSmallIcon(icon).setTicker(title).setWhen(0)
        .setAutoCancel(true)
        .setContentTitle(title)
        .setContentIntent(resultPendingIntent)
        .setSound(alarmSound)
        .setStyle(bigPictureStyle)
        .setWhen(getTimeMilliSec(timeStamp))
        .setSmallIcon(R.mipmap.ic_launcher)
        .setLargeIcon(BitmapFactory.decodeResource(mContext.resources, icon))
        .setContentText(message)
        .build()

    val notificationManager = mContext.getSystemService(Context
        .NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val importance = NotificationManager.IMPORTANCE_DEFAULT
      val notificationChannel =
        NotificationChannel(channelID, "YOUR_CHANNEL_NAME", importance)
      notificationChannel.description = "YOUR_NOTIFICATION_CHANNEL_DISCRIPTION"
      notificationManager.createNotificationChannel(notificationChannel)
    }

    // Because the id is fixed, every big-picture notification replaces the previous one.
    notificationManager.notify(Constants.NOTIFICATION_ID_BIG_IMAGE, notification)
  }

  /**
   * Downloading push notification image before displaying it in
   * the notification tray
   */
  fun getBitmapFromURL(strURL: String): Bitmap? {
    // A malformed URL or a network failure is an IOException and yields null. decodeStream also
    // returns null when the bytes are not an image.
    return try {
      val url = URL(strURL)
      val connection = url.openConnection() as HttpURLConnection
      try {
        connection.doInput = true
        connection.connect()
        connection.inputStream.use { input -> BitmapFactory.decodeStream(input) }
      } finally {
        // The stream is closed by use before the connection is released here.
        connection.disconnect()
      }
    } catch (e: IOException) {
      e.printStackTrace()
      null
    }
  }

  // Playing notification sound
  fun playNotificationSound() {
    try {
      // This builds an android.resource URI pointing at res/raw/notification in this package. Any
      // failure, including a missing resource, is printed and swallowed.
      val alarmSound = Uri.parse(
          ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.packageName +
              "/raw/notification"
      )
      val r = RingtoneManager.getRingtone(mContext, alarmSound)
      r.play()
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  companion object {
    private val TAG = NotificationUtils::class.java.simpleName

    // Clears notification tray messages

    fun clearNotifications(context: Context) {
      val notificationManager = context.getSystemService(Context
          .NOTIFICATION_SERVICE) as NotificationManager
      // Removes every notification this app has posted, including ones from other channels.
      notificationManager.cancelAll()
    }

    /**
     * Parses in the device's default time zone and returns epoch milliseconds, or 0 when the text
     * does not match the pattern.
     */
    fun getTimeMilliSec(timeStamp: String): Long {
      val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
      try {
        val date = format.parse(timeStamp)
        return date.time
      } catch (e: ParseException) {
        e.printStackTrace()
      }

      return 0
    }
  }

}
