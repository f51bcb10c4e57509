/*
 * Works out which of three permissions are not yet granted and asks the user for just those.
 * checkPermission has to run before requestPermission, because it fills permissionList;
 * requestPermission only sends that list. If requestPermission runs first, it sends an empty list.
 */
package com.ixrelor.user

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionSupport(private val activity: Activity, private val context: Context) {
    //페이지의 위치 정보, 파일 업로드에 필요한 권한
    private val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Request code passed back with the result of this permission request.
     */
    private val MULTIPLE_PERMISSIONS = 1023
    private var permissionList = listOf<String>()

    //허용되지 않은 권한을 모아두고, 모두 허용되었으면 true
    fun checkPermission(): Boolean {
        permissionList = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        return permissionList.isEmpty()
    }

    //허용되지 않은 권한 요청
    fun requestPermission() {
        ActivityCompat.requestPermissions(activity, permissionList.toTypedArray(), MULTIPLE_PERMISSIONS)
    }
}
