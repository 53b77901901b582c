/*
 * Dialog button listener shared as a singleton that only dismisses whichever dialog was clicked.
 */
package com.soldelix.bizteacher.ui.unrecognized.PhotoTransferNew

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
