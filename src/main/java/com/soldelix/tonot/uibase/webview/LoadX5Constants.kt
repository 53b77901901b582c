package com.soldelix.tonot.uibase.webview

/**
 * Intent keys between X5Helper and LoadX5Service, and the broadcast LoadX5Service sends when the
 * X5 core has been initialised.
 */
class LoadX5Constants {
    companion object {
        val actionInitFinished = "com.soldelix.tonot.uibase.webview.action.X5_INIT_FINISHED"
        val keyInitOk = "x5_init_ok"
        val keySendResult = "x5_send_result"
        val keyDownloadWithoutWifi = "x5_download_without_wifi"
    }
}
