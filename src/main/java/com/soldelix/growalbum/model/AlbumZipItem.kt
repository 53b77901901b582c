/*
 * Holds one album zip's id, name, size and path, starts its download with okdownload, and compares
 * items by id on top of the inherited equality.
 */
package com.soldelix.growalbum.model

import com.soldelix.bizgroup.model.Downloadable
import com.liulishuo.okdownload.DownloadTask

class AlbumZipItem : Downloadable() {
    var id:String = ""
    var name:String = ""
    var size:Int = 0
    var pid:String = ""
    var path:String = ""

    /**
     * Downloads from path into the inherited zipFile, keeps the task in downloadTask, and enqueues
     * it with this item as the listener.
     */
    override fun startDownload() {
        val builder = DownloadTask.Builder(path, zipFile)
        builder.setMinIntervalMillisCallbackProcess(30)
        // False means a file that is already complete is downloaded again rather than skipped.
        builder.setPassIfAlreadyCompleted(false)

        val task = builder.build()
        downloadTask = task
        task.enqueue(this)
        setProcessing(true)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        // Items are equal only when the inherited checks and the id both match.
        if (!super.equals(other)) return false

        other as AlbumZipItem

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }
}
