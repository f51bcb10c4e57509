/*
 * Drives the JavaScript bridges that MainActivity gives its WebView, calling each interface object
 * directly as page script would. It checks what lands in App.prefs, in the WebView and in started
 * activities. The system HTTP proxy properties point at a SiteStub's port, so the activity's
 * requests reach the stub instead of the network. Login answers come back on another thread, so
 * each call runs the main looper briefly and then polls the log or WebView state.
 */
package com.ixrelor.user

import android.content.DialogInterface
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostUrlShadowWebView::class])
class BridgeTest {
    /**
     * Accounts the tests expect the stub to accept; "slash" has slashes in its password to check
     * how the id/password string is split.
     */
    private val site = SiteStub(mapOf("golfer" to "pw", "slash" to "a/b/c"))
    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    @Before
    fun start() {
        // Set before the activity is built so its requests go to the stub's port; stop clears both
        // properties so no later test inherits the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", site.port.toString())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.findViewById(R.id.ugWebView)
    }

    @After
    fun stop() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        site.stop()
    }

    /** Retrofit answers on OkHttp's thread: waits for it, bounded in time. */
    private fun waitFor(done: () -> Boolean) {
        // The ten-second cap ends a wait whose condition never comes true, so the assertions that
        // follow fail instead of the test hanging.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    private fun login(data: String) {
        (shadowOf(web).getJavascriptInterface("callLoginHandler") as MainActivity.login).callLogin(data)
        // Runs what the bridge posted to the main thread before waiting on the network answer.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        // Waits for a log under the tag "Success"; the wrong-password test shows this appears even
        // when the login is refused.
        waitFor { ShadowLog.getLogsForTag("Success").isNotEmpty() }
    }

    @Test
    fun loginWithKnownAccountSavesIt() {
        App.prefs.userFCM = "tok"
        login("golfer/pw")
        // Waits for the clear-history call that a successful login is expected to make, before
        // prefs are read.
        waitFor { shadowOf(web).wasClearHistoryCalled() }
        assertTrue(App.prefs.autoLogin)
        assertEquals("http://www.greenfield.example/user/main", App.prefs.rtnUrl)
        assertEquals("golfer", App.prefs.userID)
        assertEquals("pw", App.prefs.userPW)
        assertTrue(shadowOf(web).wasClearHistoryCalled())
    }

    @Test
    fun loginWithWrongPasswordSavesNothing() {
        login("golfer/wrong")
        assertTrue(ShadowLog.getLogsForTag("Success").isNotEmpty())
        assertFalse(App.prefs.autoLogin)
        assertEquals("", App.prefs.userID)
        assertEquals("", App.prefs.userPW)
        assertFalse(shadowOf(web).wasClearHistoryCalled())
    }

    @Test
    fun passwordHoldingSlashReachesTheSiteWhole() {
        // The bridge receives "id/password" as one string; only the first slash separates them, so
        // "a/b/c" must arrive whole as the password.
        login("slash/a/b/c")
        waitFor { shadowOf(web).wasClearHistoryCalled() }
        assertTrue(App.prefs.autoLogin)
        assertEquals("a/b/c", App.prefs.userPW)
    }

    @Test
    fun logoutClearsLoginAndOpensLoginActivity() {
        App.prefs.autoLogin = true
        App.prefs.userID = "golfer"
        App.prefs.userPW = "pw"
        (shadowOf(web).getJavascriptInterface("callLogoutHandler") as MainActivity.logout).callLogout("logout")
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        assertFalse(App.prefs.autoLogin)
        assertEquals("", App.prefs.userID)
        assertEquals("", App.prefs.userPW)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reLoginAsksThenPostsSavedLogin() {
        App.prefs.userID = "golfer"
        App.prefs.userPW = "p&w"
        App.prefs.userFCM = "tok"
        (shadowOf(web).getJavascriptInterface("callReLoginHandler") as MainActivity.relogin).callReLogin("expired")
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("세션이 만료되었습니다. 로그인을 다시 시도합니다.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The saved login is form-encoded into the POST body, so the & in "p&w" becomes %26, and
        // it goes to the auto-login path.
        assertEquals("http://www.greenfield.example/user/auto/login id=golfer&pwd=p%26w&token=tok",
            Shadow.extract<PostUrlShadowWebView>(web).lastPost)
        assertTrue(shadowOf(web).wasClearHistoryCalled())
    }
}
