/*
 * Stores five values of this app in the private "prefs" SharedPreferences file, exposed as typed
 * properties. Each getter reads the file directly, and each setter writes a single key with
 * apply(), so the write reaches disk asynchronously but later reads in the same process see it at
 * once. A missing autoLogin key reads as false.
 */
package com.ixrelor.user

import android.content.Context
import android.content.SharedPreferences

class SharedPrefrences(context: Context) {
    val PREFS_FILENAME = "prefs"
    val PREF_KEY_USERS_ID = "userID"
    val PREF_KEY_USERS_PW = "userPW"
    val PREF_KEY_AUTO_LOGIN = "autoLogin"
    val PREF_KEY_RETURN_URL = "rtnUrl"
    val PREF_KEY_USER_FCM = "userFCM"

    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, 0)

    var userID : String?
        get() = prefs.getString(PREF_KEY_USERS_ID, "")
        set(value){
            // Passing null removes the key, and the getter then returns its default again.
            prefs.edit().putString(PREF_KEY_USERS_ID, value).apply()
        }

    var userPW : String?
        get() = prefs.getString(PREF_KEY_USERS_PW, "")
        set(value){
            prefs.edit().putString(PREF_KEY_USERS_PW, value).apply()
        }

    var rtnUrl : String?
        get() = prefs.getString(PREF_KEY_RETURN_URL, "")
        set(value){
            prefs.edit().putString(PREF_KEY_RETURN_URL, value).apply()
        }

    var autoLogin : Boolean
        get() = prefs.getBoolean(PREF_KEY_AUTO_LOGIN, false)
        set(value){
            prefs.edit().putBoolean(PREF_KEY_AUTO_LOGIN, value).apply()
        }

    var userFCM : String?
        get() = prefs.getString(PREF_KEY_USER_FCM, "")
        set(value){
            prefs.edit().putString(PREF_KEY_USER_FCM, value).apply()
        }
}
