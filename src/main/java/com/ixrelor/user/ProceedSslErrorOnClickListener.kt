/*
 * Dialog button handler that lets the held SSL error proceed, continuing that load; handler must
 * be non-null.
 */
package com.ixrelor.user

import android.content.DialogInterface
import android.webkit.SslErrorHandler

internal class ProceedSslErrorOnClickListener(private val handler: SslErrorHandler?) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface?,
        which: Int,
    ) {
        handler!!.proceed()
    }
}
