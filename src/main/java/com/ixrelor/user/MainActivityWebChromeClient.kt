/*
 * Handles browser-level events for the activity's WebView. Console output goes to logcat,
 * geolocation prompts are answered by the activity's isSite check, alert and confirm become native
 * dialogs, and file picking runs through the activity. When page script opens a window,
 * onCreateWindow builds a child WebView, configures it, adds it inside the main ugWebView and
 * hands it back to the engine through the WebViewTransport message. The child's WebViewClient
 * sends http(s) URLs back to the main view and drops the child; other schemes are resolved to
 * installed apps, rewritten for specific packages, or sent to the market. The shared state lives
 * on the activity: mFilePathCallback waits for the picker result and newWebView holds the current
 * child window.
 */
package com.ixrelor.user

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog

/**
 * Keeps the activity for its whole life, because dialogs, the file callback and the child window
 * are all shown or stored through it.
 */
class MainActivityWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        // Logs the message text, line number and source together; the !! throws if the engine
        // passes null.
        Log.d(
            "consollog", "${consoleMessage!!.message()} -- From line " +
                    "${consoleMessage.lineNumber()} of " +
                    "${consoleMessage.sourceId()}"
        )

        return super.onConsoleMessage(consoleMessage)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        super.onGeolocationPermissionsShowPrompt(origin, callback)
        // Permission is granted only when isSite accepts the origin; the final false means the
        // answer is not retained, so the page is asked again on its next request.
        callback!!.invoke(origin, activity.isSite(origin), false)
    }


    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {

        // The activity's own dialog shows the text; a null message throws here.
        activity.jsAlertDialog(message!!)
        // The result is cancelled at once rather than when the dialog closes, so the page's
        // alert() returns before the user dismisses it.
        result!!.cancel()
        // true tells the engine the alert was handled, so its default dialog is not shown.
        return true
    }

    /**
     * 웹의 confirm()을 확인/취소 다이얼로그로 띄운다
     */
    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // The light AppCompat dialog theme is wrapped around the activity, so the dialog does not
        // take the activity's own theme.
        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light_Dialog))
        builder.setTitle("골프스팟")
        builder.setMessage(message)
        builder.setPositiveButton("확인", ConfirmListener(result))
        builder.setNegativeButton("취소", CancelListener(result))
        // Back or an outside touch cancels the result, so confirm() returns false instead of
        // leaving the page's script blocked.
        builder.setOnCancelListener { result!!.cancel() }
        builder.show()
        // true means this dialog now owns the JsResult and must resolve it.
        return true
    }


    ///////////////* 파일 업로드
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // The activity must later pass the picked Uris, or null, to this callback when the picker
        // returns; request code 1 below ties that result to this call.
        activity.mFilePathCallback = filePathCallback
        var intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Any MIME type is offered and fileChooserParams is not read, so the page input's accept
        // filter has no effect.
        intent.type = "*/*"
        activity.startActivityForResult(intent, 1)
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }


    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {

        // Overwrites any earlier child reference, so only one child window is tracked at a time.
        activity.newWebView = WebView(activity)
        activity.newWebView!!.apply {
            settings.javaScriptEnabled = true                            // 자바 스크립트 사용 설정 지원유무 체크
            settings.setAppCacheEnabled(false)                            // 앱캐쉬 설정 여부

            // Pages in the child window are always fetched from the network, never from cache.
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.setAppCachePath(activity.cacheDir.getPath())               // 캐시 사용할 경우 캐시 위치 지정
            settings.textZoom = 100                                        // 100% 글자 사이즈 고정 (폰트 설정이 다른 어플리케이션들이 있으므로 기기의 설정을 안따라 가도록 )
            settings.blockNetworkImage = false                           // 네트워크 이미지 표시 거부 여부
            settings.loadsImagesAutomatically = true                      // 웹뷰가 앱에 등록된 이미지 리소스를 자동으로 로드할지 여부, Wether the WebView should load images resources
            settings.domStorageEnabled = true                             //  DOM (Document Object Model) Storage 를 설정해야 개발자가 로컬 스토리지(Local storeage)를 사용할 수 있게 됨
            settings.mediaPlaybackRequiresUserGesture = true              // 웹 뷰가 HTML5의 오디오, 비디오와 같은 미디어에 대한 사용자 제스처를 필요로 하는지 여부
            settings.useWideViewPort = true                               // 메타 태그가 없어도 viewport가 전체 웹의 크기를 갖도록 함
            settings.loadWithOverviewMode = true                          // text reflow(글자 자동 줄바꿈, 화면 자동 크기조절)를 지원하기 위해 필요
            // Together with multiple-window support this lets script in the child open further
            // windows, which go to the chrome client assigned further down.
            settings.javaScriptCanOpenWindowsAutomatically = true
            settings.setSupportMultipleWindows(true)                        //멀티 윈도우 허용여부
            settings.userAgentString = settings.userAgentString + "/isAndroidWebView"          //WebView 여부 추가 위해 userAgentString 변경

            // Compatibility mode lets an https page load some http subresources, under the
            // engine's own rules for which kinds are allowed.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // safeBrowsingEnabled exists only from API 26, so older devices skip it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                settings.safeBrowsingEnabled = true
            }
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // The three bridge objects come from the activity, each built with this child WebView,
            // and are exposed to the child's script under these global names.
            addJavascriptInterface(
                activity.login(this),
                "callLoginHandler"
            )                      //자바스크립트 TO 안드로이드

            addJavascriptInterface(
                activity.logout(this),
                "callLogoutHandler"
            )                      //자바스크립트 TO 안드로이드

            addJavascriptInterface(
                activity.relogin(this),
                "callReLoginHandler"
            )                      //자바스크립트 TO 안드로이드

            // Sized to match its parent, the main ugWebView, to which it is added at the end of
            // this block.
            layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )

            // Each child window gets its own client, which decides where every navigation from the
            // child goes.
            webViewClient = object : WebViewClient() {

                //로딩시작
                override fun onPageStarted(
                    view: WebView,
                    url: String,
                    favicon: Bitmap?
                ) {
                    Log.d("WebChromeClient_Sub", "webViewClient_Sub.onPageStarted() ==> " + url)
                }

                // 로딩종료
                override fun onPageFinished(
                    view: WebView,
                    url: String
                ) {
                    Log.d("WebChromeClient_Sub", "webViewClient_Sub.onPageFinished() ==> " + url)
                }

                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String,
                    failingUrl: String
                ) {
                    // Any load error reported through this callback finishes the whole activity,
                    // not just the child window.
                    activity.finish()
                }

                // http(s) 주소는 메인 웹뷰에서 열고, 그 외 스킴은 해당 앱으로 넘긴다
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Log.d("WebChromeClient_Sub", "webViewClient_Sub.shouldOverrideUrlLoading() ==> " + url)

                    // Because "https" also starts with "http", the first test alone accepts both.
                    // Web URLs load in the main ugWebView, the child is detached from it and the
                    // activity's reference is cleared.
                    if(url.startsWith("http") || url.startsWith("https")) {
                        val httpView = activity.findViewById<WebView>(R.id.ugWebView)
                        httpView.loadUrl(url)
                        httpView.removeView(view)
                        activity.newWebView = null
                        return true
                    }

                    // resolveActivity returns the best match for a VIEW intent of the URL, or null
                    // when no app handles it; null falls through to activity.parse below.
                    context.packageManager
                        .resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0)?.run {
                            // Some packages need the URL rewritten into their own scheme or need
                            // only a market page; any other package gets the URL as it is.
                            when (activityInfo.packageName) {
                                "com.skt.smartpayment"          -> { // SKPay
                                    // The whole URL is decoded once, then its data query parameter
                                    // is placed into this package's payment URI.
                                    val query: String = Uri.decode(Uri.parse(url).toString())
                                    var aspQuery = Uri.parse(query).getQueryParameter("data")

                                    val data = "skt://payment?data=$aspQuery"

                                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(data)))

                                    return true
                                }
                                "com.kftc.bankpay.android"      -> { // 계좌이체
                                    val query: String = url.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                                    val bankPayUri = "kftc-bankpay://eftpay?$query"
                                    // If launching from the view's context throws, the same intent
                                    // is tried again from the activity.
                                    try {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bankPayUri)))
                                    } catch (e: Exception) {
                                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bankPayUri)))
                                    }
                                    return true
                                }
                                "com.kftc.bankpay"              -> { //구버전 - 계좌이체
                                    // Same query extraction and fallback as the package above.
                                    val query: String =
                                        url.split("\\?".toRegex())
                                            .dropLastWhile { it.isEmpty() }
                                            .toTypedArray()[1]
                                    val bankPayUri = "kftc-bankpay://eftpay?$query"
                                    try {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bankPayUri)))
                                    } catch (e: Exception) {
                                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bankPayUri)))
                                    }
                                    return true
                                }
                                "com.TouchEn.mVaccine.webs"     -> { // 백신
                                    // Only the market page of this package is opened; the URL
                                    // itself is not passed on.
                                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.TouchEn.mVaccine.webs")))

                                    return true
                                }
                                "com.IPKiller"                  -> { // 안심클릭
                                    // As above, only the market page is opened for this package.
                                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.IPKiller")))

                                    return true
                                }
                                "com.lguplus.paynow"            -> { // U+ 페이
                                    // Everything from the tenth character of url onward is
                                    // appended after the fixed callback parameters; for
                                    // "abcdefgh:x=1" that part is "x=1", and a URL shorter than
                                    // nine characters throws. A URL containing job=cdcard selects
                                    // the card variant.
                                    var appUrl = "uplusLGdacomSmartXPay://smartxpay.lgdacom.com/smartxpay?callbackparam1=lgdacom&callbackparam2=smartxpay&callbackparam4=refresh&" + url.substring(9)
                                    if (url.contains("job=cdcard")) {
                                        appUrl = "uplusLGdacomSmartCardPay://smartcardpay.lgdacom.com/smartcardpay?callbackparam1=lgdacom&callbackparam2=smartcardpay&callbackparam4=cardXpay&" + url.substring(9)
                                    }
                                    // Parsing and then decoding turns percent escapes in the
                                    // appended part back into plain characters before launch.
                                    appUrl = Uri.decode(Uri.parse(appUrl).toString())
                                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)))
                                    return true
                                }
                                "viva.republica.toss"     -> { // 토스 결제
                                    try {
                                        // The URL is passed unchanged, with the activity as the
                                        // fallback if the context launch throws.
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    } catch (e: Exception) {
                                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    }
                                    return true
                                }
                                else -> { // 실행

                                    // These two schemes go through runAppCheck with the resolved
                                    // package name; every other URL is opened directly, and this
                                    // branch falls through to the final return.
                                    if ( url.startsWith("naversearchapp:")) {
                                        activity.runAppCheck(activityInfo.packageName, url)
                                    } else if ( url.startsWith("samsungpay:")) {
                                        activity.runAppCheck(activityInfo.packageName, url)
                                    } else {
                                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                    }
                                }
                            }
                        } ?: activity.parse(url, 1).let { // 받을 앱이 없으면 intent의 앱으로, 설치되지 않았으면 마켓으로
                            // A handler for the parsed intent is started first; failing that, the
                            // intent's package is looked up on the market, and with neither the
                            // URL is dropped.
                            if (context.packageManager.resolveActivity(it, 0) != null) activity.startActivity(it)
                            else if (it.`package` != null) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${it.`package`}")))
                        }
                    // Every non-web URL ends here, so the child window itself never loads it.
                    return true
                }
            }


            // Windows opened from inside the child go to this client instead of to this class.
            webChromeClient = CreateWindowChromeClient(WebViewSetup(activity))

            // The child becomes a view inside the main ugWebView; shouldOverrideUrlLoading above
            // removes it again.
            activity.findViewById<WebView>(R.id.ugWebView).addView(activity.newWebView)
        }

        // resultMsg carries the transport the engine created for window.open; setting its webView
        // and sending the message binds the new window to the child. The cast and !! throw if no
        // message is given.
        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = activity.newWebView
        resultMsg.sendToTarget()

        // Scrolls the opening view back to its top-left corner.
        view!!.scrollTo(0, 0)

        // true reports that a window was created; false would cancel the page's window.open.
        return true
    }
}
