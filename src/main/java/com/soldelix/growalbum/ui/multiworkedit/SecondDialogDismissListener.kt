/*
 * Closes the dialog on any button press, like the other dismiss listeners.
 */
package com.soldelix.growalbum.ui.multiworkedit

import android.content.DialogInterface

object SecondDialogDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
