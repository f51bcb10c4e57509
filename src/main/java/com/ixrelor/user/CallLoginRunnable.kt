package com.ixrelor.user

internal class CallLoginRunnable(private val owner: MainActivity.login,private val value: String) : Runnable {
    override fun run() {
        owner.activity.goToLogin(value)
    }
}
