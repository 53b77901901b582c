/*
 * Implements a dialog click listener that closes the dialog without any further action.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.content.DialogInterface

internal object DismissDialogClickListener : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
