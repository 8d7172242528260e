/*
 * Callback for the Msg dialogs: receives the dialog and any chosen text.
 */
package com.alrilin.fishing_map_kotlin.utils

import android.content.DialogInterface

interface MsgDone {
    fun done(dialog: DialogInterface?, msg: String?)
}
