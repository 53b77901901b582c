/*
 * Fetches poster frame lists from the effect service and keeps them in memory per request type.
 * getEffectItems serves a non-empty cached list directly and otherwise queries the network, and
 * handleResponse sets each supported item's unzip path and zip file before caching it. The id and
 * md5 lookups search only the lists cached under fixed request types, so they find nothing until
 * those types were fetched.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.template

import app.util.AppProperties
import com.soldelix.bizgroup.model.PosterFrameItem
import com.soldelix.bizgroup.network.EffectService
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.utils.FileUtils
import com.winom.olog.Logger2
import java.io.File
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ArtTemplateViewManager {

    private val apiService = RetrofitClient.instance().createApiService(EffectService::class.java)
    /**
     * The map is safe for concurrent access by type, and each list is a CopyOnWriteArrayList, so
     * iterating a cached list is not disturbed by later appends.
     */
    private val posterFrameCache = ConcurrentHashMap<Int, MutableList<PosterFrameItem>>()

    private fun handleResponse(requestType: Int, response: EffectService.QueryPosterFrameResponse?): List<PosterFrameItem> {
        if (response?.data?.isEmpty() == true) {
            Logger2.error(TAG, "query response fail")
            return ArrayList()
        }
        val context = AppProperties.getInstance().context
        if (response?.data == null) {
            Logger2.error(TAG, "handleData null")
        }
        if (response?.data != null) {
            for (posterFrame in response.data) {
                if (posterFrame != null) {
                    // Unsupported items are appended only if a list for this type already exists,
                    // and they get no unzip path.
                    if (!posterFrame.isVersionSupported) {
                        posterFrameCache[requestType]?.add(posterFrame)
                    } else {
                        posterFrame.also {
                            // Paths are plain concatenation: md5 "abc" gives the files dir path
                            // followed by "abc", and the zip file is that path plus ".zip".
                            val unZipPath = FileUtils.getFilesDirPath(context) + it.md5
                            it.unZipPath = unZipPath
                            it.zipFile = File("$unZipPath.zip")
                            posterFrameCache.getOrPut(requestType) { CopyOnWriteArrayList() }.add(it)
                        }
                    }
                }
            }
            Logger2.info(TAG, "handleData from net: $posterFrameCache")
            // The whole response is returned, including unsupported and null entries, while the
            // cache holds only the items added above.
            return response.data
        }
        return ArrayList()
    }

    suspend fun getEffectItems(requestType: Int): List<PosterFrameItem>? {
        // A type with no cached list, or an empty one, is fetched again on every call.
        return if (!posterFrameCache[requestType].isNullOrEmpty()) {
            Logger2.info(TAG, "getEffectItems has requestType: $requestType, mPosterFrameList: $posterFrameCache")
            posterFrameCache[requestType]
        } else {
            val response = apiService?.queryArtEffects(EffectService.EffectPackRequest(requestType))
            handleResponse(requestType, response)
        }
    }

    fun findItemById(id: String?): PosterFrameItem? {
        if (id.isNullOrBlank()) {
            return null
        }
        // Only the list cached under request type 6 is searched; findItemByMd5 likewise searches
        // only type 7.
        return posterFrameCache[6]?.find {
            it.id == id
        }
    }

    fun findItemByMd5(md5: String?): PosterFrameItem? {
        if (md5.isNullOrEmpty()) {
            return null
        }
        return posterFrameCache[7]?.find {
            it.md5 == md5
        }
    }

    private const val TAG = "ArtTemplateViewManager"
}
