/*
 * Handles windows that page JavaScript opens with window.open: onCreateWindow builds a second
 * WebView, configures it and attaches the login, logout and relogin bridges. It adds the new view
 * as a child of the main ugWebView and hands it to the engine through the WebViewTransport
 * message. The popup's own WebViewClient routes each URL to the dialer, an external app, the Play
 * store page, the popup itself or an outside browser. Routing reads and writes the inWebView flag
 * on setup.activity, and the created view is kept in setup.activity.newnewWebView until its own
 * chrome client removes and destroys it. Geolocation is granted per origin through activity.isSite
 * and is never remembered.
 */
package com.ixrelor.user

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import java.net.URISyntaxException

/**
 * Holds no state of its own; every view and flag it touches lives on setup.activity.
 */
class CreateWindowChromeClient(private val setup: WebViewSetup) : WebChromeClient()
{
    //WebChromeClient when javascript window.open
    override fun onCloseWindow(window: WebView?) {

        // The window argument is ignored: whatever view the activity's newWebView field refers to
        // is detached from the main WebView first, so no destroyed view stays in the hierarchy.
        setup.activity.findViewById<WebView>(R.id.ugWebView).removeView(setup.activity.newWebView)

        // The !! throws if newWebView is already null, for example when a second close arrives for
        // the same window.
        setup.activity.newWebView!!.destroy()
        // Drops the reference so the destroyed view cannot be reached again through this field.
        setup.activity.newWebView = null
    }

    //WebChromeClient
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)

        // The grant depends on isSite(origin); the false third argument tells WebView not to
        // remember the decision, so every later request asks again. A null callback throws at the
        // !!.
        callback!!.invoke(origin, setup.activity.isSite(origin), false)
    }

    /**
     * Each call builds a fresh view and stores it in newnewWebView, overwriting any earlier
     * reference without destroying that view.
     */
    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean
    {
        //WebChromeClient when javascript window.open(url)

        setup.activity.newnewWebView = WebView(setup.activity)

        val newsettings = setup.activity.newnewWebView!!.settings

        newsettings.javaScriptEnabled = true
        // The app cache and the HTTP cache are both turned off, so popup pages always come from
        // the network.
        newsettings.setAppCacheEnabled(false)
        newsettings.cacheMode = WebSettings.LOAD_NO_CACHE
        newsettings.setAppCachePath(setup.activity.cacheDir.path)
        // Fixing text zoom at 100 keeps page text at its own size whatever the system font scale
        // is.
        newsettings.textZoom = 100
        newsettings.blockNetworkImage = false
        newsettings.loadsImagesAutomatically = true
        newsettings.domStorageEnabled = true
        newsettings.mediaPlaybackRequiresUserGesture = true // 자동재생 사용여부
        newsettings.useWideViewPort = true
        newsettings.loadWithOverviewMode = true
        newsettings.javaScriptCanOpenWindowsAutomatically = true // 멀티 윈도우 사용
        newsettings.setSupportMultipleWindows(true) // 멀티 윈도우 사용

        // Appends a marker to the default user agent, so '<default agent>' becomes '<default
        // agent>/isAndroidWebView', which servers can test for.
        newsettings.userAgentString = newsettings.userAgentString + "/isAndroidWebView"

        // Compatibility mode lets an HTTPS page in the popup load some HTTP subresources instead
        // of blocking them all.
        newsettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // The safeBrowsingEnabled setter exists only from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            newsettings.safeBrowsingEnabled = true  // api 26
        }

        setup.activity.newnewWebView!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Each bridge object is built by the activity for this specific popup view and exposed to
        // its JavaScript under the given name.
        setup.activity.newnewWebView!!.addJavascriptInterface(setup.activity.login(setup.activity.newnewWebView!!),"callLoginHandler")
        setup.activity.newnewWebView!!.addJavascriptInterface(setup.activity.logout(setup.activity.newnewWebView!!),"callLogoutHandler")
        setup.activity.newnewWebView!!.addJavascriptInterface(setup.activity.relogin(setup.activity.newnewWebView!!),"callReLoginHandler")

        // Makes the popup fill the main WebView it is added to.
        setup.activity.newnewWebView!!.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setup.activity.newnewWebView!!.webViewClient = object: WebViewClient() {

            // Returning true means the app handled the URL and the popup does not navigate;
            // returning false lets WebView load it itself.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean
            {
                // Order matters: '/user/studio/pay/process' also contains '/user', so the process
                // and login branch must be checked first to set the flag to false. URLs matching
                // neither branch leave the flag as the previous navigation set it.
                when {
                    url.contains("/user/studio/pay/process") ||
                    url.contains("/user/studio/ticket/pay/process") ||
                    url.contains("/user/golfer/pay/process") ||
                    url.contains("/login/naver/process") ||
                    url.contains("/login/kakao/process") -> setup.activity.inWebView = false

                    url.contains("/user/studio/pay") ||
                    url.contains("/user/studio/ticket/pay") ||
                    url.contains("/user/golfer/pay") ||
                    url.contains("/user") -> setup.activity.inWebView = true
                }



                // Both branches handle tel, YouTube/Instagram and payment-app links the same way;
                // they differ in which remaining web URLs stay in the popup.
                if (setup.activity.inWebView == true) {

                    // ACTION_DIAL opens the dialer with the number filled in and places no call.
                    if (url.startsWith("tel"))
                    {
                        val callIntent = Intent(Intent.ACTION_DIAL)
                        callIntent.data = Uri.parse(url)
                        setup.activity.startActivity(callIntent)
                        return true
                    }

                    // contains matches anywhere in the URL, query string included, so any link
                    // mentioning youtube or instagram goes to an external viewer.
                    if (url.contains("youtube") || url.contains("instagram")) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(url)
                        setup.activity.startActivity(intent)
                        return true
                    }

                    // These are plain substring tests, so broad entries such as 'intent' or
                    // 'market' also catch ordinary web URLs that contain those words; URLs ending
                    // in .apk are included as well.
                    if (url.contains("http://market.android.com") ||
                            url.contains("intent") ||
                            url.contains("ispmobile") ||
                            url.contains("kftc-bankpay") ||
                            url.contains("com.kftc.bankpay.android") ||
                            url.contains("com.lotte.lottesmartpay") ||
                            url.contains("com.ahnlab.v3mobileplus") ||
                            url.contains("lottesmartpay") ||
                            url.contains("hanaansim") ||
                            url.contains("cloudpay") ||
                            url.contains("vguard") ||
                            url.contains("droidxantivirus") ||
                            url.contains("smhyundaiansimclick") ||
                            url.contains("smshinhanansimclick") ||
                            url.contains("smshinhancardusim") ||
                            url.contains("smartwall") ||
                            url.contains("appfree") ||
                            url.contains("market") ||
                            url.contains("v3mobile") ||
                            url.contains("ansimclick") ||
                            url.contains("http://m.ahnlab.com/kr/site/download") ||
                            url.contains("smhyundaiansimclick") ||
                            url.contains("hdcardappcardansimclick") ||
                            url.contains("https://ansimclick.hyundaicard.com")
                            || url.endsWith(".apk")) {
                        // view!! throws if the engine passes a null view.
                        val context = view!!.context

                        try {
                            // Stays an empty Intent until parsing succeeds.
                            var intent = Intent()
                            try {
                                // A malformed URI throws URISyntaxException, and returning false
                                // then leaves the raw URL to WebView.
                                intent = parseBrowsableIntent(url)

                                if (!setup.activity.isIntent(url)) {
                                    // getPackage() may be null, and Kotlin's toString on it yields
                                    // the text "null", which is then passed as the package name.
                                    if (setup.activity.packageManager.getLaunchIntentForPackage(intent.getPackage().toString()) != null) {
                                        context.startActivity(intent)
                                    }
                                }
                            } catch (e: URISyntaxException) {
                                return false
                            }

                            if (url.startsWith("intent:") || url.startsWith("lottesmartpay://") || url.startsWith("kb-acp://")) {
                                if (context.packageManager.resolveActivity(intent, 0) == null) {
                                    val pkgName = intent.getPackage()
                                    if (pkgName != null) {
                                        val market = Intent(Intent.ACTION_VIEW)
                                        market.data = Uri.parse("market://details?id=$pkgName")
                                        context.startActivity(market)
                                        return true
                                    }
                                }

                                // Reached when an activity resolves, or when the intent names no
                                // package; a missing activity then raises
                                // ActivityNotFoundException, which is caught below.
                                context.startActivity(intent)
                                return true
                            } else {
                                // Other matched URLs, for example an https link containing
                                // 'market', are loaded into the popup, and false is returned.
                                Log.d("tpay", "2:old")
                                view.loadUrl(url)
                                return false
                            }
                        } catch (ex : ActivityNotFoundException) {
                            ex.printStackTrace()
                            return false
                        }

                    } else {
                        // Every other URL stays in the popup while the flag is true.
                        Log.d("tpay", "3:url[$url]")
                        view!!.loadUrl(url)
                        return true
                    }
                } else {

                    // From here the flag is false (or unset), and only the listed payment hosts
                    // stay in the popup.
                    if (url.startsWith("tel"))
                    {
                        val callIntent = Intent(Intent.ACTION_DIAL)
                        callIntent.data = Uri.parse(url)
                        setup.activity.startActivity(callIntent)
                        return true
                    }

                    if (url.contains("youtube") || url.contains("instagram"))  {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(url)
                        setup.activity.startActivity(intent)
                        return true
                    } else if (url.contains("http://market.android.com") ||
                            url.contains("intent") ||
                            url.contains("ispmobile") ||
                            url.contains("kftc-bankpay") ||
                            url.contains("com.kftc.bankpay.android") ||
                            url.contains("com.lotte.lottesmartpay") ||
                            url.contains("com.ahnlab.v3mobileplus") ||
                            url.contains("lottesmartpay") ||
                            url.contains("hanaansim") ||
                            url.contains("cloudpay") ||
                            url.contains("vguard") ||
                            url.contains("droidxantivirus") ||
                            url.contains("smhyundaiansimclick") ||
                            url.contains("smshinhanansimclick") ||
                            url.contains("smshinhancardusim") ||
                            url.contains("smartwall") ||
                            url.contains("appfree") ||
                            url.contains("market") ||
                            url.contains("v3mobile") ||
                            url.contains("ansimclick") ||
                            url.contains("http://m.ahnlab.com/kr/site/download") ||
                            url.contains("smhyundaiansimclick") ||
                            url.contains("hdcardappcardansimclick") ||
                            url.contains("https://ansimclick.hyundaicard.com")
                            || url.endsWith(".apk")) {
                        val context = view!!.context

                        try {
                            var intent = Intent()
                            try {
                                intent = parseBrowsableIntent(url)

                                if (!setup.activity.isIntent(url)) {
                                    if (setup.activity.packageManager.getLaunchIntentForPackage(intent.getPackage().toString()) != null) {
                                        context.startActivity(intent)
                                    }
                                }
                            } catch (e: URISyntaxException) {
                                return false
                            }

                            if (url.startsWith("intent:") || url.startsWith("lottesmartpay://") || url.startsWith("kb-acp://")) {
                                if (context.packageManager.resolveActivity(intent, 0) == null) {
                                    val pkgName = intent.getPackage()
                                    if (pkgName != null) {
                                        val market = Intent(Intent.ACTION_VIEW)
                                        market.data = Uri.parse("market://details?id=$pkgName")
                                        context.startActivity(market)
                                        return true
                                    }
                                }

                                context.startActivity(intent)
                                return true
                            } else {
                                Log.d("tpay", "2:old")
                                view.loadUrl(url)
                                return false
                            }
                        } catch (ex : ActivityNotFoundException) {
                            ex.printStackTrace()
                            return false
                        }
                    }

                    // Only these two hosts load inside the popup; every other http(s) URL is sent
                    // outside.
                    if (url.contains("greenfield.example") || url.contains("inicis.com")) {

                        Log.d("tpay", "3:url[$url]")
                        view!!.loadUrl(url)
                        return true
                    }

                    // Other hosts open outside the app
                    val intent = Intent(Intent.ACTION_VIEW)
                    // A missing handler is only logged, and true is still returned, so the popup
                    // never navigates to that URL.
                    intent.data = Uri.parse(url)
                    try {
                        setup.activity.startActivity(intent)
                    } catch (ex : ActivityNotFoundException) {
                        ex.printStackTrace()
                    }
                    // After handing the URL out, the main WebView reloads its current page.
                    setup.activity.findViewById<WebView>(R.id.ugWebView).reload()
                    return true
                }
            }
        }
        // This client does not override onCreateWindow, so the base WebChromeClient declines
        // further windows opened from the popup.
        setup.activity.newnewWebView!!.webChromeClient = object: WebChromeClient() {

            override fun onCloseWindow(window: WebView?) {

                // Unlike the outer onCloseWindow, this one acts on newnewWebView, the view this
                // class created.
                setup.activity.findViewById<WebView>(R.id.ugWebView).removeView(setup.activity.newnewWebView)

                setup.activity.newnewWebView!!.destroy()
                setup.activity.newnewWebView = null
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                super.onGeolocationPermissionsShowPrompt(origin, callback)

                // Same per-origin geolocation rule as the outer client, also not remembered.
                callback!!.invoke(origin, setup.activity.isSite(origin), false)
            }
        }

        // WebView is a ViewGroup, so the popup becomes a child view drawn over the main page.
        setup.activity.findViewById<WebView>(R.id.ugWebView).addView(setup.activity.newnewWebView)

        // The engine loads the new window's content only after the transport carries the view and
        // the message is sent; resultMsg!! throws if the message is null.
        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = setup.activity.newnewWebView
        resultMsg.sendToTarget()
        // Scrolls the opening view back to its top-left corner.
        view!!.scrollTo(0,0)

        // True tells WebView that a window was created and the transport was filled in.
        return true
    } // onCreateWindow 끝

    /**
     * Parses an intent: URI, marks it BROWSABLE and clears any explicit component and selector, so
     * the target is chosen by action, data and package alone. It throws URISyntaxException on
     * malformed input.
     */
    private fun parseBrowsableIntent(url: String): Intent {
        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }
}
