/*
 * A Runnable that only logs a failed media load under the presenter's tag.
 */
package com.soldelix.bizteacher.ui.unrecognized

import com.winom.olog.Log

object LoadAllMediaFailLogger : Runnable {
    override fun run(){
        Log.info("UnrecognizedPresenter", "loadAllMedia ----> fail")
    }
}
