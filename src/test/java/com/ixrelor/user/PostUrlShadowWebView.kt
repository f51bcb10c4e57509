package com.ixrelor.user

import android.webkit.WebView

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Robolectric's ShadowWebView, which drops postUrl, plus a record of the last post. */
@Implements(WebView::class)
class PostUrlShadowWebView : ShadowWebView() {
    var lastPost: String? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        lastPost = url + " " + String(postData)
    }
}
