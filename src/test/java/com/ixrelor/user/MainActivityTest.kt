/*
 * Exercises MainActivity's WebView shell under Robolectric. It covers the start page and its
 * bridges, the permission request, auto-login by POST, back handling, link routing by scheme and
 * host, SSL and JavaScript dialogs, file choosing, geolocation and pop-up windows from
 * window.open. Tests reach the WebView through its shadow and call its WebViewClient and
 * WebChromeClient directly, as the WebView itself would. Results are read from started intents,
 * dialogs, the shadow WebView and App.prefs, and PostUrlShadowWebView records POSTs that the stock
 * shadow drops. Every test but the first grants the three permissions beforehand, so no request
 * gets in the way.
 */
package com.ixrelor.user

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostUrlShadowWebView::class, ShadowFileChooserParams::class])
class MainActivityTest {
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE)
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * launch leaves permissions ungranted so the activity asks for them; start grants all three
     * first.
     */
    private fun start(): MainActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        return launch()
    }
    private fun MainActivity.web() = findViewById<WebView>(R.id.ugWebView)
    /**
     * Asks the main WebView's client whether it takes over a URL, as the WebView does before
     * navigating; true means the app handled it.
     */
    private fun MainActivity.route(url: String) = shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), url)
    private fun MainActivity.chrome() = shadowOf(web()).webChromeClient
    private fun MainActivity.next(): Intent? = shadowOf(this).nextStartedActivity
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Registers an activity of package pkg for VIEW intents of this exact URL, so the package
     * manager reports that app as installed.
     */
    private fun resolves(url: String, pkg: String) = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        .addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    @Test
    fun mainPageLoadsWithBridgesAndAsksForMissingPermissions() {
        val activity = launch()
        // With no saved login the start page is loaded by GET, with JavaScript on and mixed
        // content in compatibility mode.
        assertEquals("http://www.greenfield.example/user/main", shadowOf(activity.web()).lastLoadedUrl)
        assertTrue(activity.web().settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, activity.web().settings.mixedContentMode)
        for (name in listOf("callLoginHandler", "callLogoutHandler", "callReLoginHandler"))
            assertTrue(shadowOf(activity.web()).getJavascriptInterface(name) != null)
        // Nothing was granted, so all three permissions are asked for in one request, in this
        // order.
        assertArrayEquals(permissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun grantedPermissionsAreNotAskedAgain() {
        assertNull(shadowOf(start()).lastRequestedPermission)
    }

    @Test
    fun savedAutoLoginPostsToAutoLogin() {
        App.prefs.autoLogin = true
        App.prefs.userID = "golfer"
        // Characters that carry meaning in a form body; the expected POST shows them as %26, %3D
        // and %25.
        App.prefs.userPW = "p&w=1%"
        App.prefs.userFCM = "tok"
        val activity = start()
        assertEquals("http://www.greenfield.example/user/auto/login id=golfer&pwd=p%26w%3D1%25&token=tok",
            Shadow.extract<PostUrlShadowWebView>(activity.web()).lastPost)
        // With a saved login the page is reached only by the POST, not by loading the start URL.
        assertNull(shadowOf(activity.web()).lastLoadedUrl)
    }

    @Test
    fun backGoesBackThenAsksTwiceToExit() {
        val activity = start()
        // While the WebView has history, back navigates it instead of warning.
        shadowOf(activity.web()).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.web()).goBackInvocations)

        // With no history left, the first press only warns and the second finishes.
        shadowOf(activity.web()).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals("버튼을 한번 더 누르면 종료합니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksRouteByScheme() {
        val activity = start()
        // tel: links open the dialer rather than loading in the page.
        assertTrue(activity.route("tel:0212345678"))
        activity.next()!!.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0212345678", it.dataString) }

        // A video link leaves the WebView and is started as an intent with the same URL.
        activity.route("https://www.youtube.com/watch?v=abc")
        assertEquals("https://www.youtube.com/watch?v=abc", activity.next()!!.dataString)

        // An intent: URL whose app is not installed sends the user to that package's store page.
        assertTrue(activity.route("intent://pay#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end"))
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", activity.next()!!.dataString)

        // A host other than the site's opens outside the app.
        assertTrue(activity.route("https://other.example/page"))
        assertEquals("https://other.example/page", activity.next()!!.dataString)
        // The routes above also reload the main page twice in all.
        assertEquals(2, shadowOf(activity.web()).reloadInvocations)

        // a scheme that no app takes doesn't crash the app
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // With checkActivities on, an intent nothing resolves is not started, yet the route still
        // reports the URL as handled and the test goes on.
        assertTrue(activity.route("unknownapp://open"))
        assertNull(activity.next())

        // The site's own host loads inside the WebView and starts no activity.
        assertTrue(activity.route("http://www.greenfield.example/user/studio"))
        assertEquals("http://www.greenfield.example/user/studio", shadowOf(activity.web()).lastLoadedUrl)
        assertNull(activity.next())
    }

    @Test
    fun sslErrorPromptProceedsOrCancels() {
        val activity = start()
        // Positive proceeds; negative, and a dismiss with no button (null), both cancel, so the
        // handler is always answered.
        for ((button, expected) in listOf(DialogInterface.BUTTON_POSITIVE to "proceed", DialogInterface.BUTTON_NEGATIVE to "cancel", null to "cancel")) {
            var done = ""
            val handler = object : SslErrorHandler() {
                override fun proceed() { done = "proceed" }
                override fun cancel() { done = "cancel" }
            }
            // A null SslError is enough here, since only the prompt's answer is checked.
            shadowOf(activity.web()).webViewClient.onReceivedSslError(activity.web(), handler, null)
            if (button == null) latestDialog().cancel() else latestDialog().getButton(button).performClick()
            ShadowLooper.idleMainLooper()
            assertEquals(expected, done)
        }
    }

    @Test
    fun jsAlertAndConfirmShowDialogs() {
        val activity = start()
        val confirmed = mutableListOf<JsResult>()
        // The tests expect only confirmed results to reach this list; cancellation is read from
        // each result's shadow.
        val results = List(4) { JsResult { confirmed.add(it) } }

        assertTrue(activity.chrome().onJsAlert(activity.web(), "", "예약되었습니다.", results[0]))
        assertEquals("예약되었습니다.", latestDialog().message())
        // The alert's result is already answered while its dialog is still up, so the page's
        // script does not wait for OK.
        assertTrue(shadowOf(results[0]).wasCancelled())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(latestDialog().isShowing)

        for ((i, button) in listOf(1 to DialogInterface.BUTTON_POSITIVE, 2 to DialogInterface.BUTTON_NEGATIVE)) {
            assertTrue(activity.chrome().onJsConfirm(activity.web(), "", "취소할까요?", results[i]))
            assertEquals("취소할까요?", latestDialog().message())
            latestDialog().getButton(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        // Only the confirm answered with the positive button was confirmed; the negative one was
        // cancelled.
        assertEquals(listOf(results[1]), confirmed)
        assertFalse(shadowOf(results[1]).wasCancelled())
        assertTrue(shadowOf(results[2]).wasCancelled())

        // back or a tap outside the confirm answers it as cancelled, so the page's script goes on
        activity.chrome().onJsConfirm(activity.web(), "", "취소할까요?", results[3])
        latestDialog().cancel()
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(results[3]).wasCancelled())
    }

    @Test
    fun fileChooserReturnsPickedUriOrNull() {
        val activity = start()
        val picked = mutableListOf<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it) }
        for (resultCode in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            // The chooser is started for a result with request code 1; the result that comes back
            // gives the page's callback the picked Uri, or null on cancel.
            assertTrue(activity.chrome().onShowFileChooser(activity.web(), callback, null))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            assertEquals(1, chooser.requestCode)
            // The same data Intent comes back both times, so only the result code decides whether
            // the Uri is passed on.
            shadowOf(activity).receiveResult(chooser.intent, resultCode, Intent().setData(Uri.parse("content://media/1")))
        }
        assertEquals(listOf(Uri.parse("content://media/1")), picked[0]!!.toList())
        assertNull(picked[1])
    }

    @Test
    fun siteIsGrantedLocationInEveryWindowAndOtherOriginsAreNot() {
        val activity = start()
        // A pop-up from the main page and a nested one from the pop-up, so all three window levels
        // are checked.
        val popUp = activity.openPopUp(activity.web(), activity.chrome())
        val nested = activity.openPopUp(popUp, shadowOf(popUp).webChromeClient)
        for (client in listOf(activity.chrome(), shadowOf(popUp).webChromeClient, shadowOf(nested).webChromeClient)) {
            val granted = mutableListOf<Boolean>()
            for (origin in listOf("http://www.greenfield.example/", "https://other.example/"))
                // Only the site's own origin is allowed; any other origin gets allow = false.
                client.onGeolocationPermissionsShowPrompt(origin, GeolocationPermissions.Callback { _, allow, _ -> granted.add(allow) })
            assertEquals(listOf(true, false), granted)
        }
    }

    /**
     * Plays the WebView's side of window.open: calls onCreateWindow as a user-gesture, non-dialog
     * request and returns the WebView the client created.
     */
    private fun MainActivity.openPopUp(opener: WebView, client: android.webkit.WebChromeClient): WebView {
        val transport = opener.WebViewTransport()
        // The Message carries the WebViewTransport; the client puts its new WebView in it and
        // sends the message, which is handled when the main looper runs.
        client.onCreateWindow(opener, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        ShadowLooper.idleMainLooper()
        return transport.webView
    }

    @Test
    fun popUpOpensOverMainAndCloses() {
        val activity = start()
        val popUp = activity.openPopUp(activity.web(), activity.chrome())
        // The first-level pop-up is kept in newWebView and added as a child of the main WebView.
        assertSame(popUp, activity.newWebView)
        assertSame(activity.web(), popUp.parent)
        assertTrue(shadowOf(popUp).getJavascriptInterface("callLoginHandler") != null)

        // back goes back in it, then closes it and leaves the main page
        shadowOf(popUp).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(popUp).goBackInvocations)
        shadowOf(popUp).setCanGoBack(false)
        // With no history left, back closes and destroys the pop-up instead of warning about exit.
        activity.onBackPressed()
        assertNull(activity.newWebView)
        assertTrue(shadowOf(popUp).wasDestroyCalled())
        assertFalse(activity.isFinishing)

        // window.close() closes it; its own window.open opens a nested one
        val second = activity.openPopUp(activity.web(), activity.chrome())
        val nested = activity.openPopUp(second, shadowOf(second).webChromeClient)
        // A pop-up opened from a pop-up is kept separately, in newnewWebView.
        assertSame(nested, activity.newnewWebView)
        shadowOf(second).webChromeClient.onCloseWindow(second)
        // Closing the first pop-up clears newWebView and removes it from the main WebView.
        assertNull(activity.newWebView)
        assertNull(second.parent)
    }

    @Test
    fun popUpLinksOpenInMainOrInTheirApp() {
        val activity = start()
        val popUp = activity.openPopUp(activity.web(), activity.chrome())
        val client = shadowOf(popUp).webViewClient
        // A site URL from a pop-up loads in the main WebView, and the pop-up is removed.
        assertTrue(client.shouldOverrideUrlLoading(popUp, "https://www.greenfield.example/user/pay"))
        assertEquals("https://www.greenfield.example/user/pay", shadowOf(activity.web()).lastLoadedUrl)
        assertNull(popUp.parent)

        // a payment app that isn't installed: its store page
        assertTrue(client.shouldOverrideUrlLoading(popUp, "intent://pay#Intent;scheme=ispmobile;package=kvp.jjy.MispAndroid320;end"))
        assertEquals("market://details?id=kvp.jjy.MispAndroid320", activity.next()!!.dataString)

        // With the app registered as installed, the custom-scheme URL itself is started.
        resolves("naversearchapp://inappbrowser?url=x", "com.nhn.android.search")
        assertTrue(client.shouldOverrideUrlLoading(popUp, "naversearchapp://inappbrowser?url=x"))
        assertEquals("naversearchapp://inappbrowser?url=x", activity.next()!!.dataString)

        resolves("supertoss://pay?token=1", "viva.republica.toss")
        assertTrue(client.shouldOverrideUrlLoading(popUp, "supertoss://pay?token=1"))
        assertEquals("supertoss://pay?token=1", activity.next()!!.dataString)

        // a nested pop-up: the payment's process page stays in it and ends in-app mode, so other hosts open outside
        val second = activity.openPopUp(activity.web(), activity.chrome())
        val nested = activity.openPopUp(second, shadowOf(second).webChromeClient)
        val nestedClient = shadowOf(nested).webViewClient
        assertTrue(nestedClient.shouldOverrideUrlLoading(nested, "http://www.greenfield.example/user/studio/pay/process"))
        assertEquals("http://www.greenfield.example/user/studio/pay/process", shadowOf(nested).lastLoadedUrl)
        assertTrue(nestedClient.shouldOverrideUrlLoading(nested, "https://other.example/page"))
        assertEquals("https://other.example/page", activity.next()!!.dataString)
    }

    @Test
    fun pagesOfOtherOriginsCannotUseTheBridges() {
        // Auto-login is set so that a logout call that got through would show up as the flag
        // turning false.
        App.prefs.autoLogin = true
        val activity = start()
        val popUp = activity.openPopUp(activity.web(), activity.chrome())
        val nested = activity.openPopUp(popUp, shadowOf(popUp).webChromeClient)
        for (web in listOf(activity.web(), popUp, nested)) {
            // Each window is pointed at a foreign origin before its three bridges are called with
            // valid-looking arguments.
            web.loadUrl("https://other.example/")
            (shadowOf(web).getJavascriptInterface("callLoginHandler") as MainActivity.login).callLogin("golfer/pw")
            (shadowOf(web).getJavascriptInterface("callLogoutHandler") as MainActivity.logout).callLogout("out")
            (shadowOf(web).getJavascriptInterface("callReLoginHandler") as MainActivity.relogin).callReLogin("expired")
        }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        assertTrue(ShadowLog.getLogsForTag("ID").isEmpty())
        assertTrue(App.prefs.autoLogin)
        assertFalse(activity.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun storeInstagramYoutubeOpenTheAppElseTheWeb() {
        val activity = start()
        // With checkActivities on, an unresolved intent is not started, so each expected URL shows
        // up only because a matching handler was registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        resolves("https://play.google.com/store/apps/details?id=com.ixrelor.user", "browser")
        // The store page is opened by its https URL, which here resolves to the registered
        // handler.
        activity.launchReview(activity)
        assertEquals("https://play.google.com/store/apps/details?id=com.ixrelor.user", activity.next()!!.dataString)

        resolves("http://instagram.com/_u/greenfield", "com.instagram.android")
        // The user name is put after an _u/ path segment of the profile URL.
        activity.launchInstagram(activity, "greenfield")
        assertEquals("http://instagram.com/_u/greenfield", activity.next()!!.dataString)

        resolves("vnd.youtube:abc", "com.google.android.youtube")
        // The video id goes into a vnd.youtube: URI meant for the app.
        activity.launchYoutube(activity, "abc")
        assertEquals("vnd.youtube:abc", activity.next()!!.dataString)
    }
}
