package com.ixrelor.user

internal class CallReLoginRunnable(private val owner: MainActivity.relogin) : Runnable {
    override fun run() {
        owner.activity.goReLogin()
    }
}
