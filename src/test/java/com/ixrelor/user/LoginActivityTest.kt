/*
 * Runs the splash LoginActivity under Robolectric and checks its timed steps. These are the status
 * texts in loadingTextView, the network-type toast, the no-network dialog, the hand-off to
 * MainActivity and the double back press that exits. The paused main looper is moved forward one
 * second at a time, so each scheduled step can be seen on its own. Firebase is set up before each
 * test and cleared after it, as the splash runs with it present.
 */
package com.ixrelor.user

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun startFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ixrelor.user.firebaseinitprovider")
    }

    @After
    fun stopFirebase() {
        FirebaseApp.clearInstancesForTest()
    }

    /**
     * Reads the status line the splash shows at the current step.
     */
    private fun text(activity: LoginActivity) = activity.findViewById<TextView>(R.id.loadingTextView).text.toString()

    @Test
    fun splashChecksNetworkThenStartsMain() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("네트워크를 확인하고 있습니다.", text(activity))
        // no Play services here, so FirebaseInstanceId has no token and none is stored
        assertEquals("", App.prefs.userFCM)

        // After one second the network check has run and the next status shows, but nothing has
        // been started yet.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("로그인 상태를 확인하고 있습니다.", text(activity))
        // Robolectric's default active network is a connected mobile one, so the mobile toast
        // appears with no setup.
        assertEquals("모바일 네트워크에 연결되었습니다. ", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // One more second: MainActivity is started and the splash finishes itself.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    private fun connectivity() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

    @Test
    fun wifiIsToldApart() {
        // Makes the active network a connected Wi-Fi one before launch, so the check reports
        // Wi-Fi.
        connectivity().setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("와이파이에 연결되었습니다. ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun noNetworkShowsDialogAndConfirmFinishes() {
        // A null active network stands for no connection at all.
        connectivity().setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("네트워크에 연결되지 않았습니다. 확인해주시고 다시 앱 실행해주세요. ",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The dialog keeps the splash open until the user confirms.
        assertFalse(activity.isFinishing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
        // After confirming, the splash's later timed steps must not start MainActivity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun backTwiceExits() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The first press only warns with a toast; the second, right after it, finishes the
        // activity.
        activity.onBackPressed()
        assertEquals("버튼을 한번 더 누르면 종료합니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
