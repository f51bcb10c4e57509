package com.ixrelor.user

//팝업 웹뷰의 WebViewClient(OnCreateWindowWebViewClient)에 MainActivity를 넘긴다
class WebViewHost(val activity: MainActivity)
