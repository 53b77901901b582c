package com.soldelix.bizteacher.ui.unrecognized

import com.winom.olog.b

object LoadAllMediaFailLogger : Runnable {
    override fun run(){
        // Uses the same literal tag as UnrecognizedPresenter, so both log under one tag.
        b.g("UnrecognizedPresenter", "loadAllMedia ----> fail")
    }
}
