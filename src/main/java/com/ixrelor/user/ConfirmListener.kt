/*
 * Dialog button listener that confirms the held JavaScript dialog result, whichever button is
 * clicked.
 */
package com.ixrelor.user

import android.content.DialogInterface
import android.webkit.JsResult

internal class ConfirmListener(private val result: JsResult?) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        result!!.confirm()
    }
}
