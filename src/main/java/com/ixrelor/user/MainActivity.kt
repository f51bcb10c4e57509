/*
 * Hosts the site's user pages in a single WebView and routes each navigation either into that view
 * or out to other apps through intents. Setup runs as onCreate → permissionCheck → setWebView →
 * setPage. setWebView configures the view, registers three JavaScript bridge objects and installs
 * the URL-routing client before setPage loads the first page. Bridge calls reach the main thread
 * through the shared handler, and the goToLogin, goToLogout and goReLogin methods keep the stored
 * login preferences in step with the view. The newWebView field holds a popup view that the back
 * key and re-login tear down before touching the main view.
 */
package com.ixrelor.user

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.net.URISyntaxException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Single screen of the app. Every web page, popup, file pick and external app launch passes
 * through the members below.
 */
class MainActivity : AppCompatActivity() {
    //뒤로가기 버튼 클릭 시간 체크용
    private var lastTimeBackPressed : Long = 0
    //외부 URL 처리
    var inWebView: Boolean? = false
    /**
     * Popup view shown inside ugWebView. While it is non-null, the back key acts on it first and
     * removes it once its history is empty. goReLogin also destroys it before reposting the login.
     */
    var newWebView : WebView? = null
    var newnewWebView : WebView? = null
    /**
     * Pending WebView file-chooser callback. onActivityResult answers it once, with the picked
     * URIs or with null, and then clears it so a later result is not sent to it a second time.
     */
    var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var recentWebViewURL : URL? = null
    /**
     * Created while the activity is constructed, so it is bound to the main looper. Bridge methods
     * use it to move their work off the WebView's JavaScript thread.
     */
    private var handler = Handler()
    //권한
    private lateinit var permission: PermissionSupport
    /**
     * Looks up the view again on every access, so it can only be used after setContentView in
     * onCreate has run.
     */
    private val ugWebView: WebView get() = findViewById(R.id.ugWebView)


    /**
     * Only inflates the layout. Permission checks, WebView setup and the first page load all
     * happen in permissionCheck.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        permissionCheck()
    }
    //login
    //Java Script
    inner class login(val view: WebView) {
        /**
         * Gives the runnable that receives this bridge object a way back to the enclosing
         * activity.
         */
        val activity = this@MainActivity
        @JavascriptInterface
        fun callLogin(str: String) {
            // WebView calls @JavascriptInterface methods on its own background thread. The 20 ms
            // post hands the page's string to CallLoginRunnable on the main thread instead.
            handler.postDelayed(CallLoginRunnable(this, str), 20)
        }
    }
    inner class logout(val view: WebView) {
        val activity = this@MainActivity
        @JavascriptInterface
        fun callLogout(str: String) {
            Log.d("call", str)
            // The string sent by the page is only logged here. CallLogoutRunnable receives this
            // bridge object and nothing else.
            handler.postDelayed(CallLogoutRunnable(this), 20)
        }
    }
    inner class relogin(val view: WebView) {
        val activity = this@MainActivity
        @JavascriptInterface
        fun callReLogin(str: String) {
            Log.d("callReLogin", str)
            // Same pattern as logout: log the argument, then post CallReLoginRunnable to the main
            // thread after 20 ms.
            handler.postDelayed(CallReLoginRunnable(this), 20)
        }
    }
    fun permissionCheck() {
        //권한확인
        if(Build.VERSION.SDK_INT >= 23){
            // The activity is passed as both arguments. The permission request is only made on API
            // 23 and above, where runtime permissions exist.
            permission = PermissionSupport(this, this)
            if(permission.checkPermission() != true){
                permission.requestPermission()
            }
        }
        // Runs right away on every API level and does not wait for the permission result.
        setWebView()
    }
    //뒤로가기 버튼
    override fun onBackPressed() {
        //새로운 웹뷰가 있다면
        if(newWebView != null){
            //뒤로가기 기록이 있다면
            if(newWebView!!.canGoBack()){
                // The popup is handled first, so the main page's history is not touched until the
                // popup is gone.
                newWebView!!.goBack()
            }else{
                //리스트에서 제거시키고
                ugWebView.removeAllViews()
                //웹뷰를 파괴시킨다
                newWebView!!.destroy()
                // Clearing the reference sends the next back press to ugWebView again.
                newWebView = null
            }
        }else{ //새로운 팝업웹뷰 없음
            //뒤로가기 기록이 있다면
            if (ugWebView.canGoBack()) {
                // Goes back within the main page's history before the app offers to exit.
                ugWebView.goBack()
            }else{  //뒤로가기 기록이 없으면서 1500ms 이내 두번 클릭 시 앱 종료
                // Two presses within 1500 ms exit. Example: the first press at t=10000 stores the
                // time and shows the toast. A second press at t=11200 gives 1200 < 1500, so finish
                // runs. A press at t=12000 instead (2000 ms) restarts the window.
                if (System.currentTimeMillis() - lastTimeBackPressed < 1500) {
                    finish()
                    return
                }
                // '뒤로' 버튼 한번 눌렀을 경우
                lastTimeBackPressed = System.currentTimeMillis()
                // The toast asks for one more press to exit.
                Toast.makeText(this, "버튼을 한번 더 누르면 종료합니다.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    //파일 업로드 팝업창 활용
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only request code 1 with RESULT_OK is parsed into URIs. Every other result cancels the
        // pending chooser with null and then goes to super.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            if (null != mFilePathCallback) {
                mFilePathCallback!!.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent))
            }
        } else {
            if (null != mFilePathCallback) {
                mFilePathCallback!!.onReceiveValue(null)
            }
            super.onActivityResult(requestCode, resultCode, intent)
        }
        mFilePathCallback = null
    }
    //웹뷰 세팅
    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView() {
        // These settings must be applied before setPage loads the first URL.
        ugWebView.settings.run{
            javaScriptEnabled = true
            setAppCacheEnabled(false);
            // Together with app cache being off, each load fetches fresh content from the network.
            cacheMode = WebSettings.LOAD_NO_CACHE;
            setAppCachePath(cacheDir.path);
            textZoom = 100
            blockNetworkImage = false
            loadsImagesAutomatically = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // With multiple-window support turned on, window.open and target=_blank go to the
            // WebChromeClient as new-window requests instead of replacing the current page.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            // Appends a marker to the default User-Agent, so every request from this view carries
            // it.
            userAgentString = userAgentString + "/isAndroidWebView"
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ugWebView.settings.safeBrowsingEnabled = true
        }
        // The bridges are added before the first load because addJavascriptInterface objects only
        // become visible to pages loaded afterwards. Page script calls them as
        // window.callLoginHandler.callLogin(str) and so on.
        ugWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        //JavaScript Login
        ugWebView.addJavascriptInterface(login(ugWebView), "callLoginHandler");
        //JavaScript Logout
        ugWebView.addJavascriptInterface(logout(ugWebView), "callLogoutHandler");
        //JavaScript ReLogin
        ugWebView.addJavascriptInterface(relogin(ugWebView), "callReLoginHandler");
        ugWebView.run{
            webViewClient = object : WebViewClient(){
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                    }

                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    }
                    // Shows a themed dialog and passes the SslErrorHandler to the confirm and
                    // cancel listener classes. Dismissing the dialog by back or outside touch
                    // cancels the load through the cancel listener.
                    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                        //SSL인증서 오류시 대응
                        var builder = AlertDialog.Builder(ContextThemeWrapper(this@MainActivity, R.style.Theme_AppCompat_Light_Dialog));
                        builder.setTitle("그린필드");
                        builder.setMessage("이사이틔 보안 인승서는 신뢰하는 보안인증서가 아닙니다. 계속하시겠습니까?");
                        builder.setPositiveButton("확인", ProceedSslErrorOnClickListener(handler));
                        builder.setNegativeButton("취소", CancelSslErrorOnClickListener(handler));
                        builder.setOnCancelListener { handler!!.cancel() }
                        builder.show();
                    }
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        val url = url!!
                        // Sets inWebView from the URL path. Pay-process and social-login process
                        // URLs set it to false. Any other URL containing "/user" sets it to true.
                        // Other URLs keep the value left by the previous navigation, so the branch
                        // a URL takes can depend on what was loaded before it. Example: "tel:0101"
                        // after "/user/main" takes the true branch.
                        if(url.contains("/user/studio/pay/process") || url.contains("/user/studio/ticket/pay/process")
                            || url.contains("/user/golfer/pay/process") || url.contains("/login/naver/process") || url.contains("/login/kakao/process")){
                            inWebView = false
                        }else if(url.contains("/user/studio/pay") || url.contains("/user/studio/ticket/pay")
                            || url.contains("/user/golfer/pay") || url.contains("/user")){
                            inWebView = true
                        }
                        if(inWebView == true){
                            // Opens the dialer. In this branch there is no early return, so
                            // control falls through to the final return true.
                            if (url.startsWith("tel")) {
                                val intent = Intent("android.intent.action.DIAL", Uri.parse(url))
                                startActivity(intent)
                            }else if(url.contains("youtube") || url.contains("instagram")){
                                // Hands URLs containing these two substrings to whatever app
                                // handles ACTION_VIEW for them, and keeps the WebView from loading
                                // them.
                                val intent = Intent("android.intent.action.VIEW")
                                intent.data = Uri.parse(url)
                                startActivity(intent)
                                return true
                            }
                            else if(
                                url.contains("http://market.android.com")
                                ||url.contains("intent")
                                //안심클릭 관련 처리 S
                                ||url.contains("ispmobile")
                                ||url.contains("kftc-bankpay")
                                ||url.contains("com.kftc.bankpay.android")
                                ||url.contains("com.lotte.lottesmartpay")
                                ||url.contains("com.ahnlab.v3mobileplus")
                                ||url.contains("lottesmartpay")
                                ||url.contains("hanaansim")
                                ||url.contains("cloudpay")
                                ||url.contains("vguard")
                                ||url.contains("droidxantivirus")
                                ||url.contains("smhyundaiansimclick")
                                ||url.contains("smshinhanansimclick")
                                ||url.contains("smshinhancardusim")
                                ||url.contains("smartwall")
                                ||url.contains("appfree")
                                ||url.contains("market")
                                ||url.contains("v3mobile")
                                ||url.contains("ansimclick")
                                ||url.contains("http://m.ahnlab.com/kr/site/download")
                                ||url.contains("smhyundaiansimclick")
                                ||url.contains("hdcardappcardansimclick")
                                ||url.contains("https://ansimclick.hyundaicard.com")
                                || url.endsWith(".apk")
                            ) {
                                // App-link and payment-app URLs are matched by substring. Note
                                // that "intent" and "market" are loose enough to match many
                                // ordinary URLs.
                                val context = view!!.context
                                try {
                                    var intent = Intent()
                                    try {
                                        // Parses intent: URIs into an Intent. Clearing component
                                        // and selector and adding BROWSABLE means only activities
                                        // that accept browsable links can be reached. A malformed
                                        // URI returns false and lets the WebView load the URL.
                                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                        intent.component = null
                                        intent.selector = null
                                        // Starts the app right away when the URL does not match
                                        // the isIntent pattern and the package has a launcher
                                        // intent.
                                        if (!isIntent(url) && packageManager.getLaunchIntentForPackage(intent.getPackage().toString()) != null) {
                                            context.startActivity(intent)
                                        }
                                    } catch (e: URISyntaxException) {
                                        return false
                                    }
                                    if (url.startsWith("intent:") || url.startsWith("lottesmartpay://") || url.startsWith(
                                            "kb-acp://")) {
                                        if (context.packageManager.resolveActivity(intent, 0) == null) {
                                            val packageName = intent.getPackage()
                                            if (packageName != null) {
                                                val uri = Uri.parse("market://details?id=$packageName")
                                                val intent_googleplay = Intent(Intent.ACTION_VIEW, uri)
                                                context.startActivity(intent_googleplay)
                                                return true
                                            }
                                        }
                                        context.startActivity(intent)
                                        return true
                                    } else {
                                        // Other matched URLs are loaded into the view directly,
                                        // and false is returned to WebView.
                                        Log.d("tpay", "2:old")
                                        view.loadUrl(url)
                                        return false
                                    }
                                } catch (e: ActivityNotFoundException) {
                                    e.printStackTrace()
                                    return false
                                }
                            }else{
                                Log.d("tpay", "3:url[$url]")
                                // In the in-site state, every URL not caught above stays inside
                                // the WebView.
                                view!!.loadUrl(url)
                                return true
                            }
                        }else{
                            // In this branch the dialer case returns at once. The case just below
                            // falls through to the final return true instead.
                            if (url.startsWith("tel")) {
                                val intent = Intent("android.intent.action.DIAL", Uri.parse(url))
                                startActivity(intent)
                                return true
                            }else if(url.contains("youtube") || url.contains("instagram")){
                                val intent = Intent("android.intent.action.VIEW")
                                intent.data = Uri.parse(url)
                                startActivity(intent)
                            }
                            else if(
                                url.contains("http://market.android.com")
                                ||url.contains("intent")
                                //안심클릭 관련 처리 S
                                ||url.contains("ispmobile")
                                ||url.contains("kftc-bankpay")
                                ||url.contains("com.kftc.bankpay.android")
                                ||url.contains("com.lotte.lottesmartpay")
                                ||url.contains("com.ahnlab.v3mobileplus")
                                ||url.contains("lottesmartpay")
                                ||url.contains("hanaansim")
                                ||url.contains("cloudpay")
                                ||url.contains("vguard")
                                ||url.contains("droidxantivirus")
                                ||url.contains("smhyundaiansimclick")
                                ||url.contains("smshinhanansimclick")
                                ||url.contains("smshinhancardusim")
                                ||url.contains("smartwall")
                                ||url.contains("appfree")
                                ||url.contains("market")
                                ||url.contains("v3mobile")
                                ||url.contains("ansimclick")
                                ||url.contains("http://m.ahnlab.com/kr/site/download")
                                ||url.contains("smhyundaiansimclick")
                                ||url.contains("hdcardappcardansimclick")
                                ||url.contains("https://ansimclick.hyundaicard.com")
                                || url.endsWith(".apk")
                            ) {
                                // Same app-link handling as the in-site branch above, with the
                                // same return values.
                                val context = view!!.context
                                try {
                                    var intent = Intent()
                                    try {
                                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                        intent.component = null
                                        intent.selector = null
                                        if (!isIntent(url) && packageManager.getLaunchIntentForPackage(intent.getPackage().toString()) != null) {
                                            context.startActivity(intent)
                                        }
                                    } catch (e: URISyntaxException) {
                                        return false
                                    }
                                    if (url.startsWith("intent:") || url.startsWith("lottesmartpay://") || url.startsWith(
                                            "kb-acp://")) {
                                        if (context.packageManager.resolveActivity(intent, 0) == null) {
                                            val packageName = intent.getPackage()
                                            if (packageName != null) {
                                                val uri = Uri.parse("market://details?id=$packageName")
                                                val intent_googleplay = Intent(Intent.ACTION_VIEW, uri)
                                                context.startActivity(intent_googleplay)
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
                                    return false
                                }
                            }else if(url.contains("greenfield.example") || url.contains("inicis.com")){
                                Log.d("tpay", "3:url[$url]")
                                view!!.loadUrl(url)
                                return true
                            }
                            else{
                                // Opens any remaining URL in an external app. If no app can handle
                                // it, the exception is only printed.
                                val intent = Intent("android.intent.action.VIEW")
                                intent.data = Uri.parse(url)
                                try {
                                    startActivity(intent)
                                } catch (e: ActivityNotFoundException) {
                                    e.printStackTrace()
                                }
                                // Reloads the main view after handing the URL off, then returns
                                // true so the WebView does not navigate to it.
                                findViewById<WebView>(R.id.ugWebView).reload()
                                return true
                            }
                        }
                        // Reached by the dialer case in the in-site branch and the ACTION_VIEW
                        // case in the other branch. Both cancel WebView's own load.
                        return true
                    }
                }
            // Page-level events such as file choosing and new windows are handled by
            // MainActivityWebChromeClient, which receives this activity.
            webChromeClient = MainActivityWebChromeClient(this@MainActivity)
        }
        // Runs last, once the settings, bridges and clients are all in place.
        setPage()
    }
    //JS Alert설정
    fun jsAlertDialog(message: String){
        // The dialog uses the same light theme and title as the other dialogs. Its confirm button
        // uses JsAlertDialogOnClickListener.
        val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog))
        builder.setTitle("그린필드")
        builder.setMessage(message)
        builder.setPositiveButton("확인", JsAlertDialogOnClickListener)
        builder.show()
    }
    //자동로그인 정보 유무에 따라 메인으로 접속
    private fun setPage() {
        // With auto-login on, the stored ID, password and push token are URL-encoded and sent as a
        // form POST to the auto-login page. Otherwise the main page is loaded with a plain GET.
        if (App.prefs.autoLogin == true) {
            val url = "http://www.greenfield.example/user/auto/login"
            val postdata = "id=" + URLEncoder.encode(App.prefs.userID, "UTF-8") + "&pwd=" + URLEncoder.encode(App.prefs.userPW, "UTF-8") + "&token=" + URLEncoder.encode(App.prefs.userFCM, "UTF-8")
            ugWebView.postUrl(url, postdata.toByteArray(Charset.defaultCharset()))
        } else {
            ugWebView.loadUrl("http://www.greenfield.example/user/main")
        }
        ugWebView.reload()
    }
    //앱리뷰
    fun launchReview(context: Context) {
        val appPackageName = context.packageName
        launchApp(context, "market://details?id=$appPackageName", "https://play.google.com/store/apps/details?id=$appPackageName")
    }
    //인스타 실행
    fun launchInstagram(context: Context, userName: String) {
        // The /_u/ form is tried first as the deep link, and the plain profile URL is the web
        // fallback.
        launchApp(context, "http://instagram.com/_u/$userName", "http://instagram.com/$userName")
    }
    //유튜브 실행
    fun launchYoutube(context: Context, id: String) {
        launchApp(context, "vnd.youtube:$id", "https://www.youtube.com/watch?v=$id")
    }
    //앱 실행(마켓, 유튜브, 인스타)
    private fun launchApp(context: Context, deepLink: String, webLink: String) {
        // Both intents are built up front. Only the first one that finds a handler is started. If
        // the fallback also has no handler, its ActivityNotFoundException goes to the caller.
        val deepLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        val webLinkIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webLink))

        try {
            context.startActivity(deepLinkIntent)
        } catch (e: ActivityNotFoundException) {
            context.startActivity(webLinkIntent)
        }
    }

    //설치된 앱으로 열고, 없으면 마켓으로
    fun runAppCheck(packageName: String, url: String) {
        // Treats url as the deep link and the package's market page as the fallback.
        launchApp(this, url, "market://details?id=$packageName")
    }

    //Login Process
    fun goToLogin(data: String){
        // Splits on "/": the first segment is the ID, and the remaining segments are joined back
        // with "/" as the password, so passwords may contain slashes. Example: "kim/ab/cd" gives
        // id "kim" and pw "ab/cd". Data with no "/" makes the index 1 lookup throw.
        val id = data.split("/")[0]
        var pw = data.split("/")[1]
        if(data.split("/").size > 2){
            for(i in 2 until data.split("/").size){
                pw += "/" + data.split("/")[i]
            }
        }
        Log.d("ID", id)
        val retrofit = Retrofit.Builder()
            .baseUrl("http://www.greenfield.example/user/login/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val retrofitService = retrofit.create(RetrofitService::class.java)
        // Requires a stored push token because of the !!. The callback runs later, and only a
        // "200" result changes any state.
        retrofitService.postLogin(id, pw, App.prefs.userFCM!!).enqueue(object : Callback<postLoginDTO>{
            override fun onResponse(call: Call<postLoginDTO>, response: Response<postLoginDTO>) {
                Log.d("Success", "${response.body()}")
                //200:로그인성공
                when (response.body()?.result){
                    "200" -> {
                        // Saves the credentials that setPage and goReLogin later post for
                        // auto-login. The history is cleared so back cannot return to the login
                        // pages.
                        App.prefs.autoLogin = true
                        App.prefs.rtnUrl = response.body()!!.rtnUrl
                        App.prefs.userID = id
                        App.prefs.userPW = pw
                        ugWebView.clearHistory()
                    }
                }
            }
            // Network or conversion failures are only logged. The stored preferences stay as they
            // were.
            override fun onFailure(call: Call<postLoginDTO>, t: Throwable) {
                Log.d("Fail", t.toString())
            }
        })
    }
    fun goToLogout(){
        // Clears the stored credentials before switching screens, so the next setPage call loads
        // the main page without auto-login.
        App.prefs.autoLogin = false
        App.prefs.userPW = ""
        App.prefs.userID = ""
        var intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so back from LoginActivity cannot
        // return to it.
        finish()
    }
    fun goReLogin(){
        // Only the confirm button is set. Dismissing the dialog any other way leaves the expired
        // page as it is.
        var builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.Theme_AppCompat_Light_Dialog));
        builder.setTitle("그린필드");
        builder.setMessage("세션이 만료되었습니다. 로그인을 다시 시도합니다.");
        builder.setPositiveButton("확인",object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                //새로운 웹뷰가 있다면 삭제
                if (newWebView != null) {
                    // Removes the popup view first so the reposted login shows in the main view.
                    ugWebView.removeAllViews()
                    newWebView!!.destroy()
                    newWebView = null
                }
                val url = "http://www.greenfield.example/user/auto/login"
                val postdata =
                    "id=" + URLEncoder.encode(App.prefs.userID, "UTF-8") + "&pwd=" + URLEncoder.encode(App.prefs.userPW, "UTF-8") + "&token=" + URLEncoder.encode(App.prefs.userFCM, "UTF-8")
                // Posts the same form as setPage's auto-login, using whatever credentials are
                // currently stored.
                ugWebView.postUrl(url, postdata.toByteArray(Charset.defaultCharset()))
                ugWebView.reload()
                ugWebView.clearHistory()
            }
        })
        builder.show();
    }
    //사이트의 페이지인지 (브릿지와 위치 권한은 사이트에만)
    fun isSite(url: String?): Boolean {
        val host = Uri.parse(url ?: "").host ?: return false
        return host == "greenfield.example" || host.endsWith(".greenfield.example")
    }
    //외부앱 연결 예외 처리
    fun isIntent(url: String): Boolean {
        return Regex("^intent:?\\w*://\\S+\$").matches(url) // 패턴 일치여부 판단
    }
    /**
     * Builds a BROWSABLE intent with component and selector cleared. If the URI cannot be parsed,
     * the exception is printed and an empty Intent is returned.
     */
    fun parse(url: String, type: Int): Intent {
        var intent = Intent()
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            when (type) {
                1 -> intent.addCategory(Intent.CATEGORY_BROWSABLE)
                else -> intent.addCategory(Intent.CATEGORY_BROWSABLE)
            }
            intent.component = null
            intent.selector = null
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
        return intent
    }
    //권한설정
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    }
}
