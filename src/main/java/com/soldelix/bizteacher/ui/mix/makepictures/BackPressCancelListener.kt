/*
 * Implements a dialog click listener that closes the dialog it was clicked in.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.content.DialogInterface

internal object BackPressCancelListener : android.content.DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
