/*
 * Runs goToLogin with the stored value only when isSite accepts the owner view's current URL.
 */
package com.ixrelor.user

internal class CallLoginRunnable(private val owner: MainActivity.login,private val value: String) : Runnable {
    override fun run() {
        //사이트의 페이지가 부른 경우에만
        if (owner.activity.isSite(owner.view.url)) owner.activity.goToLogin(value)
    }
}
