package com.ixrelor.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the part of Android's WebView provider (Chromium, which Robolectric lacks) that
 * WebChromeClient.FileChooserParams.parseResult hands its work to: the picked Uri of a file chooser's
 * result, or null when it was cancelled. Robolectric loads it through @Config(shadows = ...).
 */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            val uri = data?.data
            return if (resultCode == Activity.RESULT_OK && uri != null) arrayOf(uri) else null
        }
    }
}
