package com.ixrelor.user

//팝업 웹뷰의 WebChromeClient(CreateWindowChromeClient)에 MainActivity를 넘긴다
class WebViewSetup(val activity: MainActivity)
