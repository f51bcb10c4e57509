package com.ixrelor.user

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.firebase.provider.FirebaseInitProvider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

import java.util.concurrent.TimeUnit

/**
 * The app's start, with Robolectric as its host: it does what Android does at launch and no more
 * (creates the manifest's FirebaseInitProvider, starts the launcher LoginActivity, runs the main
 * looper through the splash, starts the activity the splash asks for) and prints what each screen
 * shows. It asserts nothing, and the test command does not run it (README).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.ixrelor.user.firebaseinitprovider")
        val splash = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        show(splash)
        while (shadowOf(splash).peekNextStartedActivity() == null && !splash.isFinishing) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            show(splash)
        }
        val next = shadowOf(splash).nextStartedActivity ?: return
        println("[start] started ${next.component?.className}; LoginActivity finished: ${splash.isFinishing}")
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        ShadowLooper.idleMainLooper()
        println("[start] MainActivity WebView: " + shadowOf(main.findViewById<WebView>(R.id.ugWebView)).lastLoadedUrl)
    }

    private fun show(activity: Activity) {
        println("[start] ${activity.javaClass.simpleName}: " + activity.findViewById<TextView>(R.id.loadingTextView).text)
        ShadowToast.getTextOfLatestToast()?.let { println("[start] toast: $it") }
        ShadowToast.reset()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            println("[start] dialog: " + it.findViewById<TextView>(android.R.id.message)?.text)
        }
    }
}
