/*
 * Dialog button handler that cancels the held SSL error, stopping that load; handler must be
 * non-null.
 */
package com.ixrelor.user

import android.content.DialogInterface
import android.webkit.SslErrorHandler

internal class CancelSslErrorOnClickListener(private val handler: SslErrorHandler?) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int,
    ) {
        handler!!.cancel()
    }
}
