/*
 * Builds a diagnostic zip from the log directory, optional user-picked files and the current
 * user's gallery and user database files, then either shares it or uploads it. A share request
 * reuses an existing zip if there is one. Otherwise it extracts first and calls shareLogs again
 * once the zip is built. An upload asks the server for a bucket, object key and id (sending the
 * zip's MD5 and a stored device id), puts the file to OSS, then reports the problem text against
 * that id. Each step posts RequestResult events to resultLiveData, and nothing is posted until a
 * caller has created it. The shared progress field rises 5, 20, 30, 40, up to 80 during upload,
 * 90, then 100.
 */
package com.soldelix.appcommon.ui.reportlog

import androidx.lifecycle.MutableLiveData
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import app.logs.JsonBodyFactory
import app.logs.LogExporter
import app.config.PathConfig
import app.util.AppProperties
import app.config2.DbPathContext
import com.soldelix.bizgroup.upload.OssClientHolder
import com.soldelix.bizgroup.network.LogUploadService
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.network.TimelineService
import com.soldelix.tonot.common.utils.FileUtils
import com.soldelix.tonot.common.utils.FilePathUtils
import com.soldelix.tonot.common.utils.IoUtils
import com.soldelix.tonot.common.utils.MediaUtils
import com.soldelix.tonot.common.utils.executeBlock
import com.soldelix.tonot.common.utils.executeBlockOnUiThread
import com.soldelix.tonot.common.utils.executeBlockOnUiThreadAlways
import com.soldelix.tonot.common.utils.executeBlockOnWorkThread
import com.soldelix.tonot.common.utils.executeBlockWith
import com.soldelix.tonot.uibase.mvx.data.RequestResult
import com.soldelix.tonot.uibase.mvx.presenter.BasePresenter2
import com.winom.olog.Logger2
import kotlinx.coroutines.Job
import java.io.File
import java.util.ArrayList
import java.util.UUID
import kotlin.math.roundToInt

class ReportLogViewModel : BasePresenter2() {

    /**
     * Compared against MediaUtils.getVideoDuration, not a byte count. Non-image files whose
     * duration exceeds 120000 are dropped from the selection.
     */
    private val maxFileSize: Int = 120 * 1000

    /**
     * Fixed path in the app cache directory. shareLogs, extraction and onCleared all refer to this
     * same file.
     */
    private val logZipPathLazy by lazy { FilePathUtils.concat(AppProperties.getInstance().context.cacheDir.absolutePath, "Lq_rom_log.zip") }
    /**
     * Running total written from the work blocks and the OSS progress callback.
     * uploadLogsAndMediaFiles resets it to 0 for each upload.
     */
    @Volatile
    private var progress = 0

    /**
     * Handle of the extraction block. It is cleared once extraction succeeds for an upload, before
     * the upload chain begins.
     */
    @Volatile
    private var uploadJob: Job? = null
    private val apiServiceLazy by lazy {
        RetrofitClient.instance().createApiService(LogUploadService::class.java)
    }
    private var selectMediaJob: Job? = null

    private var photoListLiveData: MutableLiveData<RequestResult<Int, List<PhotoInfo>>>? = null
    private var resultLiveData: MutableLiveData<RequestResult<String, String>>? = null

    /**
     * Either "to_share" or "to_upload". extractLogFiles reads it to choose between sharing and
     * uploading after zipping.
     */
    private var logAction: String = ""
    private var problemDesc: String = ""
    /**
     * Id returned by the upload-config request. It is reset to "0" before each query and passed to
     * reportFeedbackToServer after a successful put.
     */
    private var uploadObjId = "0"
    private var zipFilePath: String = ""

    /**
     * Lazily creates the LiveData. postEvent returns without posting while resultLiveData is null,
     * and selectMediaFiles skips posting while photoListLiveData is null.
     */
    fun getPhotoListLiveDataOrCreate(): MutableLiveData<RequestResult<Int, List<PhotoInfo>>> {
        return photoListLiveData ?: MutableLiveData<RequestResult<Int, List<PhotoInfo>>>().also { photoListLiveData = it }
    }

    fun getResultLiveDataOrCreate(): MutableLiveData<RequestResult<String, String>> {
        return resultLiveData ?: MutableLiveData<RequestResult<String, String>>().also { resultLiveData = it }
    }

    /**
     * Keeps images and any other file whose duration is within maxFileSize. The result posts both
     * the requested count and the kept list, so the UI can tell how many were dropped.
     */
    fun selectMediaFiles(files: List<String>) {
        if (files.isEmpty()) {
            return
        }
        selectMediaJob = executeBlockOnWorkThread {
            val selectedFiles = ArrayList<PhotoInfo>()
            for (file in files) {
                // Images get a limit of 0, so they always pass the size check below.
                val limitSize = if (!MediaUtils.isImageFile(file)) {
                    MediaUtils.getVideoDuration(file)
                } else {
                    0
                }
                if (limitSize > maxFileSize) {
                    //ignore
                    continue
                }
                val photoInfo = PhotoInfo()
                photoInfo.path = file
                selectedFiles.add(photoInfo)
            }
            if (photoListLiveData != null) {
                executeBlockOnUiThreadAlways {
                    // The first field is the number of files requested, not the number kept. For
                    // example, 3 files with one long video post 3 alongside a 2-item list.
                    photoListLiveData?.postValue(RequestResult(files.size, selectedFiles, true, null, null, null))
                }
            }
        }
    }

    /**
     * Returns true only when a zip of more than one byte already exists and was shared. Otherwise
     * it starts a fresh extraction and returns false; the share then happens from extractLogFiles
     * when zipping succeeds.
     */
    fun shareLogs(): Boolean {
        logAction = "to_share"

        val file = File(getLogZipPathValue())
        val isFileExist = file.exists() && file.length() > 1
        if (isFileExist) {
            LogExporter.shareZip(getLogZipPathValue())
            postEvent(
                "extract_log_files",
                data = this.getLogZipPathValue()
            )
        } else {
            extractLogFiles(null)
        }

        return isFileExist
    }

    fun uploadLogsAndMediaFiles(curProblemDesc: String, files: List<String>?) {
        Logger2.info(
            className,
            "--> uploadLogsAndMediaFiles() curProblemDesc = $curProblemDesc"
        )
        // Must run before extractLogFiles, because every later step adds to this value.
        progress = 0
        problemDesc = curProblemDesc
        logAction = "to_upload"
        extractLogFiles(files)
    }

    /**
     * Runs the zip step inside executeBlockOnWorkThread. For uploads it posts progress 5, then 20,
     * then 30. The media files passed in are zipped together with the logs, so the upload sends
     * one archive.
     */
    private fun extractLogFiles(files: List<String>?) {
        Logger2.info(className, "--> extractLogFiles() $logAction")
        try {
            // Flushes buffered log output so the zipped log files include the latest entries. A
            // failure here is only logged and does not stop extraction.
            Logger2.flush()
        } catch (t: Throwable) {
            Logger2.error(className, t.message, t)
        }

        val isShare = ("to_share" == logAction)
        if (isShare) {
            postEvent("extract_log_files")
        } else {
            progress = 5
            updateProgress(5)
        }
        uploadJob = executeBlockOnWorkThread {
            var isSuccess = false

            val targetZipFile = File(getLogZipPathValue())
            // Removes any earlier archive so a stale zip cannot be shared or uploaded if this run
            // fails.
            targetZipFile.delete()

            val appContext = AppProperties.getInstance().context

            val logDir = File(PathConfig.logDir)

            val files2BeZipped = ArrayList<String>()

            if (logDir.exists()) {
                val files = logDir.listFiles()
                if (files != null) {
                    for (file in files) {
                        files2BeZipped.add(file.absolutePath)
                    }
                }
            }
            files?.let {
                for (open in files) {
                    files2BeZipped.add(open)
                }
            }

            // Stays false when there is no current uid. In that case the database files are
            // located by scanning filesDir below.
            var acquireDBFile = false

            val userId = DataCenter.getInstance().currentUid
            if (!userId.isNullOrBlank()) {
                val userDir = IoUtils.getUserDir(appContext, userId)
                val dbPathContext = DbPathContext(appContext, userDir)
                // Adds each database together with its -shm and -wal companion files, so pending
                // write-ahead data is captured too.
                files2BeZipped.add(dbPathContext.getDatabasePath("gallery.db").absolutePath)
                files2BeZipped.add(dbPathContext.getDatabasePath("gallery.db").absolutePath + "-shm")
                files2BeZipped.add(dbPathContext.getDatabasePath("gallery.db").absolutePath + "-wal")
                files2BeZipped.add(dbPathContext.getDatabasePath("user.db").absolutePath)
                files2BeZipped.add(dbPathContext.getDatabasePath("user.db").absolutePath + "-shm")
                files2BeZipped.add(dbPathContext.getDatabasePath("user.db").absolutePath + "-wal")
                acquireDBFile = true
            }

            // Fallback without a user id: the first subdirectory of filesDir that holds a file
            // whose name contains "gallery.db" has all of its plain files added, then the scan
            // stops.
            if(!acquireDBFile){
                val subDirs = appContext.filesDir?.listFiles { file: File -> file.isDirectory }
                if(subDirs != null){
                    for (dir in subDirs) {
                        if(dir.listFiles { file: File -> file.isFile && file.name.contains("gallery.db") }?.isNotEmpty() == true){
                            val dirFiles = dir.listFiles()
                            if(dirFiles != null){
                                for (file in dirFiles) {
                                    if(file.isFile){
                                        files2BeZipped.add(file.absolutePath)
                                    }
                                }
                            }
                            break
                        }
                    }
                }
            }

            progress = 20
            updateProgress(progress)

            // An empty list leaves isSuccess false, so it is reported the same as a zip failure.
            if (files2BeZipped.isNotEmpty()) {
                try {
                    IoUtils.zipFiles(
                        files2BeZipped.toTypedArray(),
                        getLogZipPathValue()
                    )
                    isSuccess = true
                } catch (e: Exception) {
                    Logger2.warn(className, "--> extractLogFiles() occur: $e")
                }
            }

            progress = 30
            updateProgress(progress)

            if (!isSuccess) {
                // Deletes any partial archive so shareLogs will not treat it as ready.
                targetZipFile.delete()
                if (isShare) {
                    postEvent(
                        "extract_log_files",
                        mTag = "compress files fail"
                    )
                } else {
                    updateProgress(mTag = "compress files fail")
                }
            } else {
                if (isShare) {
                    // The new zip now exists, so this call takes the branch that shares it.
                    shareLogs()
                } else {
                    uploadJob = null
                    mergeLogsZipFileAndMediasZipFile()
                }
            }
        }

    }

    /**
     * Points zipFilePath at the log zip, which already contains the media files, and resets
     * progress to 30 before requesting upload settings.
     */
    private fun mergeLogsZipFileAndMediasZipFile() {
        progress = 30
        Logger2.info(className, "--> mergeLogsZipFileAndMediasZipFile() ")

        zipFilePath = getLogZipPathValue()

        queryTheWillUploadFileConfigs()
    }

    private fun updateProgress(
        progress: Int? = null,
        mData: String? = null,
        mTag: String? = null
    ) {
        // Progress travels in the last RequestResult field. A non-null mTag marks the event as a
        // failure.
        postEvent("update_progress", mData, mTag, progress)
    }

    private fun postEvent(
        response: String,
        data: String? = null,
        mTag: String? = null,
        progress: Any? = null
    ) {
        if (resultLiveData == null) {
            return
        }
        executeBlockOnUiThread {
            // The success flag is derived as mTag == null, so every error text passed as mTag
            // produces a failed result.
            resultLiveData?.postValue(RequestResult(response, data, mTag == null, mTag, null, progress))
        }

    }

    /**
     * Sends the zip's MD5 as "raw" and the device id as "deid". The response body, which is null
     * on any exception, is handed to uploadZipFile.
     */
    private fun queryTheWillUploadFileConfigs() {
        Logger2.info(className, "--> queryTheWillUploadFileConfigs() ")
        executeBlockWith(true) {
            uploadObjId = "0"
            val fileMd5 = FileUtils.getFileMd5(zipFilePath)
            var uploadConfigInfos: TimelineService.UploadInfoResponse? = null
            try {
                val dbWriter = DataCenter.getDbWriter()
                // key 11 holds the device id sent as "deid"
                var deid = dbWriter.getString(11, "")
                // Generates and stores a random id the first time, so later requests send the same
                // value.
                if (deid.isNullOrBlank()) {
                    deid = UUID.randomUUID().toString()
                    dbWriter.putString(11, deid)
                }
                val body = JsonBodyFactory.instance.createJsonBody(
                    mapOf("raw" to fileMd5, "deid" to deid), "application/json"
                )
                val response = getApiServiceValue().requestUploadLogInfo(body).execute()
                uploadConfigInfos = response.body()
            } catch (e: Exception) {
                Logger2.warn(className, "--> queryTheWillUploadFileConfigs() occur: $e")
            }

            // Called even when the request failed. uploadZipFile then posts "req upload fail".
            uploadZipFile(uploadConfigInfos)
        }
    }

    /**
     * Sends the problem text as "c" with the uploaded object id, and adds 10 to progress (80 to 90
     * after an upload).
     */
    private fun reportFeedbackToServer(
        reportType: String,
        idOfUploadConfig: String,
    ) {
        Logger2.info(
            className,
            "--> reportFeedbackToServer() idOfUploadConfig = $idOfUploadConfig "
        )
        progress += 10

        executeBlock(true) {
            updateProgress(progress)
            val body = JsonBodyFactory.instance.createJsonBody(
                mapOf("id" to idOfUploadConfig, "c" to reportType), "application/json"
            )
            var isUploaded = false
            try {
                val response = getApiServiceValue().uploadLogInfo(body)
                // Counts as uploaded only when the body's errCode is 0. A null call, response or
                // body is a failure.
                isUploaded = response?.execute()?.body()?.errCode == 0
            } catch (e: Exception) {
                Logger2.warn(className, "--> reportFeedbackToServer() occur: $e")
            }
            if (isUploaded) {
                // The final event of a successful upload always carries 100, whatever the
                // accumulated progress is.
                updateProgress(100)
            } else {
                updateProgress(mTag = "report fail")
            }
        }
    }

    /**
     * Runs inside the block started by queryTheWillUploadFileConfigs. It adds 10 to progress (30
     * to 40), then builds an OSS put request only when the config and a non-blank id are present.
     */
    private fun uploadZipFile(uploadConfigInfos: TimelineService.UploadInfoResponse?) {
        Logger2.info(
            className,
            "--> uploadTheZipFile() uploadConfigInfos = $uploadConfigInfos"
        )

        progress += 10
        val curTotalProgress = progress
        updateProgress(curTotalProgress)

        val putObjectRequest = uploadConfigInfos?.let {
            uploadObjId = it.id
            // The id is stored even when blank, and a blank id yields no request, which reports
            // "req upload fail".
            if (uploadObjId.isNullOrBlank()) {
                null
            } else {
                PutObjectRequest(it.bucket, it.objectKey, zipFilePath).apply {
                    progressCallback = OSSProgressCallback<PutObjectRequest> { _, currentSize, totalSize ->
                        val curProgress =
                            curTotalProgress + 40 * (currentSize * 1.0 / totalSize)
                        Logger2.info(
                            className,
                            "---> upload callback curTotalProgress = ${curProgress.roundToInt()}"
                        )
                        updateProgress(curProgress.roundToInt())
                    }
                }
            }
        }

        if (putObjectRequest == null) {
            updateProgress(mTag = "req upload fail")
            return
        }

        // A non-null putObjectRequest can only come from a non-null config, so the assertion
        // holds.
        val client: OSSClient = OssClientHolder.getClient(uploadConfigInfos!!.endPoint)

        var isUploadSuccess = false
        try {
            // OSSClient.putObject is the blocking call. It either returns after the upload or
            // throws, and the code then records the outcome.
            client.putObject(putObjectRequest)
            isUploadSuccess = true
        } catch (e: Exception) {
            Logger2.warn(className, "--> uploadTheZipFile() occur: $e")
        }

        if (isUploadSuccess) {
            // Moves progress from 40 to 80, matching the top of the callback's band before the
            // feedback report.
            progress += 40
            updateProgress(progress)
            reportFeedbackToServer(problemDesc, uploadObjId)
        } else {
            updateProgress(mTag = "upload fail")
        }

    }

    /**
     * Deletes the cached zip when the ViewModel is cleared, so it does not outlive the screen.
     */
    override fun onCleared() {
        super.onCleared()
        val file = File(getLogZipPathValue())
        if (file.exists()) {
            executeBlockOnWorkThread {
                FileUtils.deleteQuietly(file)
            }
        }
    }

    /**
     * Accessors that trigger the lazy initialization on first use.
     */
    private fun getLogZipPathValue() = logZipPathLazy
    private fun getApiServiceValue() = apiServiceLazy
}
