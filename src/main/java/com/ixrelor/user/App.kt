/*
 * Builds one SharedPrefrences store at process start and keeps it in a static field.
 */
package com.ixrelor.user

import android.app.Application

class App: Application() {

    companion object{
        lateinit var prefs: SharedPrefrences
    }

    override fun onCreate() {
        super.onCreate()
        prefs = SharedPrefrences(applicationContext)
    }
}
