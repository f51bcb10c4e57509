package com.ixrelor.user

import android.content.DialogInterface

internal object JsAlertDialogOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int,
    ) {
        // Nothing to do; the dialog just closes.
    }
}
