/*
 * Gathers account, app and device fields into one string map and posts them as a tab-separated
 * key=value text body to the statistics URL. The HTTP entry points (logEvent, logParams, report,
 * enqueue) each lead to httpEvent, which wraps the arguments in an UploadTask and hands it to
 * ThreadManager, so the blocking request runs off the caller's thread. On that thread, send drops
 * the event when there is no account or the log token is empty. Otherwise it fills base, error and
 * content fields in that order, then uploads. reportUmengEvent and onEvent go to MobclickAgent
 * instead and never reach the HTTP path.
 */
package app.statistics

import android.os.Build
import android.text.TextUtils
import app.config.ApiUrls
import app.data.local.AccountInfo
import app.util.AppProperties
import app.util.AppUtils
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.NetworkUtils
import app.imageutil.MemoryUtils
import com.soldelix.tonot.common.utils.StorageUtils
import com.soldelix.tonot.common.utils.ThreadManager
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation
import com.umeng.analytics.MobclickAgent
import com.winom.olog.Log
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.MediaType
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * 七牛直传日志上报中心
 */
@NBSInstrumented
object StatisticsUploader {

    private const val TAG = "QiNiuStatistics"

    /**
     * Read once, when the object is first initialized.
     */
    private val REPORT_URL = ApiUrls.STATISTICS_URL

    // 核心数
    private val cpuCores = StorageUtils.getCpuCoreCount()

    // 网络请求器，三项超时均为 10 秒
    private val httpClient = NBSOkHttp3Instrumentation.builderInit(OkHttpClient.Builder().apply {
        connectTimeout(10, TimeUnit.SECONDS)
        readTimeout(10, TimeUnit.SECONDS)
        writeTimeout(10, TimeUnit.SECONDS)
    })

    fun logEvent(event: String, errCode: Int?, errMsg: String?, params: JSONObject?, content: JSONObject?) {
        // A null JSONObject becomes an empty map, so content is never null here. For example,
        // content = null becomes {}, and fillContent then still adds content = "{}".
        httpEvent(event, errCode, errMsg, params.toStringMap(), content.toStringMap())
    }

    fun logParams(params: MutableMap<String, String>) {
        // This same map instance is filled in later on the worker thread, so the caller's map
        // gains the base fields.
        httpEvent(null, null, null, params)
    }

    fun httpEvent(event: String? = null, errCode: Int?, errMsg: String?,
                  params: MutableMap<String, String>? = null, content: Map<String, String>? = null) {
        // Returns at once, and no result or failure is reported back to the caller.
        ThreadManager.getInstance().execute(UploadTask(event, errCode, errMsg, params, content))
    }

    /**
     * Each value is turned into a string with toString. Nested objects become JSON text and
     * JSONObject.NULL becomes "null". The linked map keeps the keys in the order the JSONObject
     * yields them.
     */
    private fun JSONObject?.toStringMap(): MutableMap<String, String> {
        val map = linkedMapOf<String, String>()
        this?.let { json ->
            for (key in json.keys()) {
                val value = json.get(key)
                map[key] = value.toString()
            }
        }
        return map
    }

    private fun send(event: String?, errCode: Int?, errMsg: String?, params: MutableMap<String, String>?, content: Map<String, String>?) {
        // Events are dropped without any retry until an account with a non-empty log token exists.
        val accountInfo = DataCenter.getInstance().account ?: return
        if (TextUtils.isEmpty(accountInfo.logToken)) {
            return
        }

        // 传入的参数表会被直接补充字段
        val fieldMap = params ?: linkedMapOf()
        // The order decides which value wins for a key. Base fields overwrite caller keys such as
        // uid, and content replaces any "content" key the caller passed.
        fillBaseParams(event, fieldMap, accountInfo)
        fillErrorParams(fieldMap, errCode, errMsg)
        fillContent(fieldMap, content)

        upload(fieldMap, accountInfo)
    }

    private fun fillBaseParams(event: String?, fieldMap: MutableMap<String, String>, accountInfo: AccountInfo) {
        fieldMap["uid"] = accountInfo.uid
        // The account type is sent as its string form.
        fieldMap["identity"] = "${accountInfo.type}"
        fieldMap["appVersion"] = AppUtils.getVersionName(AppProperties.getInstance().context)
        fieldMap["appMaxMemory_n"] = "${MemoryUtils.getMaxMemory()}"
        fieldMap["appTotalMemory_n"] = "${MemoryUtils.getTotalMemory()}"
        fieldMap["appFreeMemory_n"] = "${MemoryUtils.getFreeMemory()}"
        fieldMap["vendor"] = Build.BRAND
        fieldMap["manufacturer"] = Build.MANUFACTURER
        fieldMap["model"] = Build.MODEL
        fieldMap["osName"] = "android"
        fieldMap["osVersion"] = "${Build.VERSION.SDK_INT}"
        fieldMap["screenHeight_n"] = "${AppUtils.getScreenHeight()}"
        fieldMap["screenWidth_n"] = "${AppUtils.getScreenWidth()}"
        fieldMap["networkType"] = "${NetworkUtils.getNetworkType()}"
        fieldMap["numCpuCores_n"] = "$cpuCores"
        fieldMap["sdcard_available_size"] = "${StorageUtils.getSdcardAvailableSize()}"

        // The event key is set only for a non-null event, so a caller's own "event" entry is
        // otherwise kept.
        if (event != null) {
            fieldMap["event"] = "$event"
        }
    }

    private fun fillErrorParams(fieldMap: MutableMap<String, String>, errCode: Int?, errMsg: String?) {
        if (errCode != null) {
            fieldMap["errCode"] = "$errCode"
        }
        if (errMsg != null) {
            fieldMap["errMsg"] = "$errMsg"
        }
    }

    private fun fillContent(fieldMap: MutableMap<String, String>, content: Map<String, String>?) {
        if (content != null) {
            // The content map travels as one JSON string nested inside a single field.
            fieldMap["content"] = NBSJSONObjectInstrumentation.toString(JSONObject(content))
        }
    }

    private fun upload(fieldMap: MutableMap<String, String>, accountInfo: AccountInfo) {
        // The full field map, including uid, is logged before sending.
        Log.info(TAG, "postStatics: $fieldMap, accountInfo: $accountInfo")
        var response: Response? = null
        try {
            val builder = StringBuilder()
            val body = encodeBody(fieldMap, builder)
            val requestBody = RequestBody.create(MediaType.parse("text/plain"), body)
            val request = Request.Builder()
                    .addHeader("Content-Type", "text/plain")
                    .addHeader("Authorization", accountInfo.logToken)
                    .post(requestBody)
                    .url(REPORT_URL)
                    .build()
            // This is a synchronous call that blocks the worker thread for up to the 10-second
            // timeouts.
            response = httpClient.newCall(request).execute()
            Log.info(TAG, "postStatics response: $response")
            if (!response.isSuccessful()) {
                // The builder was filled by encodeBody, so the exact text that was sent appears in
                // the log.
                Log.error(TAG, "Call Statistics Fail: $builder")
            }
        } catch (e: Throwable) {
            // Any failure, including a network timeout, is only logged and the event is lost.
            Log.exception(TAG, "Upload Statistics Fail", e)
        } finally {
            // response stays null if execute threw, and closing it releases the connection.
            response?.close()
        }
    }

    /**
     * For example, {a=1, b=x} becomes "a=1\tb=x". Values are appended unescaped, so a tab or '='
     * inside a value passes through as is.
     */
    private fun encodeBody(fieldMap: MutableMap<String, String>, builder: StringBuilder): ByteArray {
        for (key in fieldMap.keys) {
            builder.append(key)
            builder.append("=")
            builder.append(fieldMap[key])
            builder.append("\t")
        }
        if (builder.isNotEmpty()) {
            // Removes the trailing tab that follows the last pair, and does nothing for an empty
            // map.
            builder.deleteCharAt(builder.length - 1)
        }

        return try {
            builder.toString().toByteArray(Charset.forName("UTF-8"))
        } catch (e: Exception) {
            Log.exception(TAG, "build fail", e)
            // Falls back to the platform default charset.
            builder.toString().toByteArray()
        }
    }

    /**
     * Only carries the arguments across to the worker thread, where run calls send.
     */
    private class UploadTask(val event: String?, val errCode: Int?, val errMsg: String?, val params: MutableMap<String, String>?,
                             val content: Map<String, String>?) : Runnable {
        override fun run() {
            send(event, errCode, errMsg, params, content)
        }
    }


    @JvmStatic
    fun reportUmengEvent(event: String?) {
        // Goes to Umeng analytics only, not to the statistics URL, and passes a null event through
        // as is.
        MobclickAgent.onEvent(AppProperties.getInstance().context, event)
    }

    @JvmStatic
    fun onEvent(event: String?) = reportUmengEvent(event)

    @JvmStatic
    fun report(event: String) = httpEvent(event, null, null)

    @JvmStatic
    fun report(params: MutableMap<String, String>) = logParams(params)

    fun enqueue(event: String?, errCode: Int?, errMsg: String?, params: MutableMap<String, String>?,
                content: Map<String, String>?) = httpEvent(event, errCode, errMsg, params, content)
}
