/*
 * A messaging service subclass that overrides no callbacks and only holds a log tag.
 */
package com.ixrelor.user

class FirebaseInstanceIDService: com.google.firebase.messaging.FirebaseMessagingService(){

    private val TAG = "IDService"

}
