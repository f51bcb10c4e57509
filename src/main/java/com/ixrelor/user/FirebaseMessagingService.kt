/*
 * Handles push tokens and push messages from Firebase Cloud Messaging. Each new token is written
 * into App.prefs, which App.onCreate must already have set up. Each message becomes a system
 * notification whose tap opens MainActivity or LoginActivity, chosen by the stored autoLogin flag.
 * On Android O and later, the notification goes through a channel created on demand and uses inbox
 * style.
 */
package com.ixrelor.user

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingService: com.google.firebase.messaging.FirebaseMessagingService(){

    companion object{
        private var TAG = "FirebaseService"
    }

    // 푸시 토큰값을 sharedPreference에 저장한다.
    override fun onNewToken(token: String) {
        Log.d(TAG,"newToken : "+token)
        // Overwrites any earlier token; LoginActivity writes the same preference at startup.
        App.prefs.userFCM = token
    }

    // Push Message를 처리하는 코드
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if(remoteMessage.notification != null){
            Log.d(TAG,"Notification Message Body : "+ remoteMessage.notification?.body)
        }

        // With no notification payload, both values stay null and an empty notification is still
        // posted.
        var body : String? = remoteMessage.notification?.body
        var title : String? = remoteMessage.notification?.title
        sendNotification(body,title)

    }

    /**
     * Builds the tap intent, wraps it in a PendingIntent and posts the notification under pushId,
     * which serves as both request code and notification id.
     */
    private fun sendNotification(body : String?,title: String?) {

        // 현재시간을 기준으로 pushId를 설정한다.
        val pushId = (System.currentTimeMillis()/7).toInt()
        val intent : Intent = Intent()
        // The flag is read when the message arrives, not when the notification is tapped.
        if(App.prefs.autoLogin)
            intent.setClass(this,MainActivity::class.java)
        else
            intent.setClass(this,LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // CLEAR_TASK combined with NEW_TASK empties the app's existing task, so the opened
        // activity is the only one in the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("notification", body)

        // The request code is the pushId, so FLAG_CANCEL_CURRENT leaves the PendingIntents of earlier
        // notifications, and their extras, in place.
        val pending: PendingIntent = PendingIntent.getActivity(this,pushId, intent,PendingIntent.FLAG_CANCEL_CURRENT)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // The "notification" channel id applies below Android O; from O onward the builder's id is
        // replaced by "Default".
        val notificationBuilder = NotificationCompat.Builder(this, "notification")
            .setSmallIcon(R.drawable.golfspotlogo)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pending)
            .setWhen(System.currentTimeMillis()) // 알림 표시 시간

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


        // Channel creation and styling happen inside this block; notify follows it on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel("Default", "Default channel", importance)
            notificationChannel.setDescription("")
            notificationChannel.enableLights(true)
            notificationManager.createNotificationChannel(notificationChannel)
            notificationBuilder.setChannelId("Default") // Channel ID

            // Extend the notification
            val inboxStyle = NotificationCompat.InboxStyle(notificationBuilder)
            inboxStyle.setBigContentTitle(title).addLine(body)
            notificationBuilder.setStyle(inboxStyle)
        }
        // Because pushId comes from the current time, messages usually post separate notifications
        // instead of replacing one another.
        notificationManager.notify(pushId, notificationBuilder.build())
    }

}
