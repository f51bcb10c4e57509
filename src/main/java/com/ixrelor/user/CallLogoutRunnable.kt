package com.ixrelor.user

internal class CallLogoutRunnable(private val owner: MainActivity.logout) : Runnable {
    override fun run() {
        owner.activity.goToLogout()
    }
}
