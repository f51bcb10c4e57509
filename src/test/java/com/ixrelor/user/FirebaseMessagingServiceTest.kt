/*
 * Checks the FCM service: a new token is stored in App.prefs, and a received message posts one
 * notification whose tap target depends on the saved auto-login flag. Firebase is set up through
 * its init provider before each test and torn down afterwards. Messages are built from a Bundle of
 * the keys FCM itself delivers. The notification and the Intent behind its PendingIntent are read
 * back through the shadow NotificationManager.
 */
package com.ixrelor.user

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FirebaseMessagingServiceTest {
    private lateinit var service: FirebaseMessagingService

    @Before
    fun start() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ixrelor.user.firebaseinitprovider")
        service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
    }

    @After
    fun stopFirebase() {
        // Firebase keeps its apps in static state that outlives a single Robolectric test;
        // clearing it lets the next test's setup start fresh.
        FirebaseApp.clearInstancesForTest()
    }

    /** A message the way FCM delivers it; gcm.n.e marks a notification part. */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { for ((k, v) in data) putString(k, v) })

    private fun posted(): Notification {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails the test when no notification, or more than one, was posted.
        return shadowOf(manager).allNotifications.single()
    }

    /**
     * The Intent wrapped by the notification's tap PendingIntent, i.e. the screen it opens.
     */
    private fun opens(notification: Notification) = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun newTokenIsSaved() {
        service.onNewToken("fcm-token")
        assertEquals("fcm-token", App.prefs.userFCM)
    }

    @Test
    fun messageWithAutoLoginOpensMain() {
        App.prefs.autoLogin = true
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "예약 알림", "gcm.n.body" to "내일 10시 예약"))
        val notification = posted()
        assertEquals("예약 알림", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("내일 10시 예약", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, opens(notification).component!!.className)
        // The message body is also handed to the opened activity as the "notification" extra.
        assertEquals("내일 10시 예약", opens(notification).getStringExtra("notification"))
    }

    @Test
    fun messageWithoutAutoLoginOpensLogin() {
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "t", "gcm.n.body" to "b"))
        assertEquals(LoginActivity::class.java.name, opens(posted()).component!!.className)
    }

    @Test
    fun messageIsPostedBeforeAndroid8Too() {
        val sdk = Build.VERSION.SDK_INT
        // Forces SDK level 25, below Android 8 where notification channels do not exist, and the
        // finally block restores the real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "t", "gcm.n.body" to "b"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals("b", posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun dataOnlyMessageStillPostsOneWithoutTitleAndText() {
        // Without the gcm.n.e key there is no notification part, so title, text and the
        // "notification" extra all stay null.
        service.onMessageReceived(message("key" to "value"))
        val notification = posted()
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertNull(opens(notification).getStringExtra("notification"))
    }
}
