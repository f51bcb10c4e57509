/*
 * Routes each URL the WebView is about to load: it first sets the activity's inWebView flag from
 * the path, then dials tel links, opens links naming the two listed sites externally, launches app
 * or payment intents with a store fallback, or loads the page in place. The flag lives on
 * host.activity, so a URL matching no listed path keeps the value left by an earlier call. The
 * modes differ mainly for unmatched web URLs: in-WebView mode loads them here, while the other
 * mode keeps only two listed hosts and sends the rest to an external viewer. Returning true tells
 * the WebView not to load the URL itself.
 */
package com.ixrelor.user

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

import java.net.URISyntaxException

class OnCreateWindowWebViewClient internal constructor(private val host: WebViewHost) : WebViewClient() {
    /**
     * Narrows a parsed intent so only activities declaring the browsable category can take it, by
     * adding that category and clearing any explicit component and selector; the same object is
     * changed and returned.
     */
    private fun restrictToBrowsable(intent: Intent): Intent {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        return intent
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        url: String,
    ): Boolean {

        // Order matters: each process path also contains "/user", so checking them first is what
        // makes, for example, .../user/golfer/pay/process set false rather than true. A URL with
        // neither kind of path leaves the flag as it was.
        if(url.contains("/user/studio/pay/process") || url.contains("/user/studio/ticket/pay/process") || url.contains("/user/golfer/pay/process") || url.contains("/login/naver/process") || url.contains("/login/kakao/process")) {
            host.activity.inWebView = false
        }else if(url.contains("/user/studio/pay") || url.contains("/user/studio/ticket/pay") || url.contains("/user/golfer/pay") || url.contains("/user")){
            host.activity.inWebView = true
        }

        // Any value but true, including one left from an earlier call, takes the else branch.
        if(host.activity.inWebView == true) {
            // This branch and the next only start an activity, then fall through to the final
            // return true, so the WebView skips the URL.
            if (url.startsWith("tel")) {
                val tel = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                host.activity.startActivity(tel)
            } else if ((url.contains("youtube")) || (url.contains("instagram"))) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                host.activity.startActivity(intent)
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
                url.contains("https://ansimclick.hyundaicard.com") ||
                url.endsWith(".apk")
            ) {
                // Requires a non-null view; its context launches the app intents below.
                val context = view!!.context
                try {
                    var intent: Intent? = null
                    try {
                        // A URL that is not a valid intent URI makes parseUri throw, and returning
                        // false lets the WebView try to load it itself.
                        intent = restrictToBrowsable(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                        // When isIntent rejects the URL and the intent's package has a launch
                        // intent, the intent is started at once, before the scheme check below.
                        if (!host.activity.isIntent(url)) {
                            if (host.activity.packageManager!!.getLaunchIntentForPackage(intent!!.`package`.toString()) != null) {
                                context!!.startActivity(intent)
                            }
                        }
                    } catch (e: URISyntaxException) {
                        return false
                    }
                    if (url.startsWith("intent:") ||
                        url.startsWith("lottesmartpay://") ||
                        url.startsWith("kb-acp://")
                    ) {
                        if (context!!.packageManager!!.resolveActivity(intent!!, 0) == null) {
                            val packageName = intent.`package`
                            if (packageName != null) {
                                val marketIntent = Intent(Intent.ACTION_VIEW)
                                marketIntent.data =
                                    Uri.parse("market://details?id=" + packageName)
                                context.startActivity(marketIntent)
                                return true
                            }
                        }
                        context.startActivity(intent)
                        return true
                    } else {
                        // Other matched URLs, such as plain web links whose text contains market,
                        // are loaded into this view and false is returned.
                        Log.d("tpay", "2:old")
                        view.loadUrl(url)
                        return false
                    }
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return false

            } else {
                // Every remaining URL is loaded into the same view; true keeps the WebView from
                // handling it again.
                Log.d("tpay", "3:url[" + url + "]")
                view!!.loadUrl(url)
                return true
            }
        }else {
            // Outside in-WebView mode the same checks run, but tel and the two named sites return
            // true directly.
            if (url.startsWith("tel")){
                val tel = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                host.activity.startActivity(tel)
                return true
            }else
            if((url.contains("youtube")) || (url.contains("instagram"))) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.data = Uri.parse(url)
                host.activity.startActivity(intent)
                return true
            }else
            if(url.contains("http://market.android.com") ||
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
                url.contains("https://ansimclick.hyundaicard.com") ||
                url.endsWith(".apk")) {

                // Same app-intent handling as in the in-WebView branch above, with the same return
                // values.
                val context = view!!.context
                try {
                    var intent: Intent? = null
                    try {
                        intent = restrictToBrowsable(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                        if (!host.activity.isIntent(url)) {
                            if (host.activity.packageManager!!.getLaunchIntentForPackage(intent!!.`package`.toString()) != null) {
                                context!!.startActivity(intent)
                            }
                        }
                    } catch (e:URISyntaxException) {
                        return false
                    }
                    if (url.startsWith("intent:") ||
                        url.startsWith("lottesmartpay://") ||
                        url.startsWith("kb-acp://")
                    ) {
                        if (context!!.packageManager!!.resolveActivity(intent!!, 0) == null) {
                            val packageName = intent.`package`
                            if (packageName != null) {
                                val marketIntent = Intent(Intent.ACTION_VIEW)
                                marketIntent.data =
                                    Uri.parse("market://details?id=" + packageName)
                                context.startActivity(marketIntent)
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
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return false

            }else{
                // Only URLs containing these two host names stay in the WebView; any other URL
                // goes to an external ACTION_VIEW handler.
                if(url.contains("greenfield.example") || url.contains("inicis.com")) {
                    Log.d("tpay", "3:url[" + url + "]")
                    view!!.loadUrl(url)
                    return true
                }else {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse(url)
                    // A missing handler is only logged; the reload and return true still happen.
                    try {
                        host.activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    // Reloads the current page of the activity's ugWebView, found by id, after the
                    // hand-off.
                    host.activity.findViewById<WebView>(R.id.ugWebView).reload()
                    return true
                }
            }
        }
        // Reached only by the in-WebView tel and named-site branches, which start their activity
        // and fall through here.
        return true
    }
}
