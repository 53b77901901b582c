/*
 * Stateless shared button listener that only dismisses the dialog it was clicked in.
 */
package com.soldelix.growalbum.ui.home

import android.content.DialogInterface

internal object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
