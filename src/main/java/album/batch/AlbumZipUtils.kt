/*
 * Packs stored albums into byte payloads with an md5 of the matching zip, fetches new album ids
 * from the server, and decides which template layouts must be downloaded. It also copies text and
 * image properties from an inflated layout group into element records. The two album builders read
 * the folder through AlbumZipManager and AlbumUtils and pack it with LQAlbumPacket;
 * createAlbumData also writes that payload to album.zip for folders under the cache dir before
 * hashing. collectDownloadItems returns nothing and instead fills the caller's list and font set.
 * The two apply functions take a group from inflateImageGroup and return false when the group or
 * the item is missing.
 */
package album.batch

import android.text.TextUtils
import app.album.pack.FontPackManager
import album.storage.ElementRelationInfo
import app.data.local.AlbumLayoutInfo
import app.util.AppProperties
import app.util.AppUtils
import app.resource2.ResourceIds
import app.album.render.AlbumZipManager
import com.soldelix.bizalbum.model.FontItem
import com.soldelix.growalbum.model.AlbumDataItem
import com.soldelix.growalbum.model.QueryTemplatItem
import com.soldelix.growalbum.net.IGrowAlbumService
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.ListResponse
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.utils.CollectionUtils
import com.soldelix.tonot.common.utils.FileUtils
import com.soldelix.tonot.common.utils.PathUtils
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout
import com.soldelix.tonot.libmediaeffect.album.packet.LQAlbumPacket
import com.soldelix.tonot.libmediaeffect.album.scene.LQAlbumFontReader
import com.soldelix.tonot.libmediaeffect.fonts.LQFont
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.HashSet

object AlbumZipUtils {

    /**
     * Blocks the calling thread until the first response arrives. Any exception is only logged and
     * the empty list is returned, so a failed request looks the same as a response with no ids.
     */
    fun queryAlbumIds(count: Int): ArrayList<String> {
        val ids = ArrayList<String>()
        try {
            val service = RetrofitClient.instance().createApiService(IGrowAlbumService::class.java)
            val params = IGrowAlbumService.QueryAlbum(count)
            val response: ListResponse<String>? = service.createAlbumId(params).blockingFirst() as ListResponse<String>?
            if (response?.data != null && response.data.isNotEmpty()) {
                ids.addAll(response.data)
            }
        } catch (e: Exception) {
            com.winom.olog.Log.error("AlbumZipUtils", "queryAlbumId error " + e)
        }
        return ids
    }

    /**
     * albumId is only checked for null. Missing ids, a missing folder or an unloadable album all
     * give an empty item. data is set even when the sibling ".zip" is absent, and then md5 stays
     * unset.
     */
    fun createAlbumSummary(orderId: String?, albumId: String?): AlbumDataItem {
        val item = AlbumDataItem()
        if (orderId == null || albumId == null) {
            com.winom.olog.Log.errorFormat("AlbumZipUtils", "orderId : %s  albumid : %s ", orderId, albumId)
            return item
        }
        val albumPath = AlbumZipManager.getInstance().fetchAlbumPath(orderId)
        if (File(albumPath).exists()) {
            val album = AlbumUtils.loadAlbum(albumPath)
            if (album != null) {
                item.data = LQAlbumPacket.pack(album)
                val file = File(albumPath + ".zip")
                if (file.exists()) {
                    item.md5 = FileUtils.getFileMd5(file)
                }
            }
        }
        return item
    }

    /**
     * Same as createAlbumSummary, but the folder comes from getAlbumPath. For cache-dir albums the
     * payload is also written to album.zip, so md5 covers exactly the bytes in data; other albums
     * hash their sibling path plus ".zip".
     */
    fun createAlbumData(orderId: String?, albumId: String?): AlbumDataItem {
        val item = AlbumDataItem()
        if (orderId == null || albumId == null) {
            com.winom.olog.Log.errorFormat("AlbumZipUtils", "orderId : %s  albumid : %s ", orderId, albumId)
        } else {
            val albumPath = AlbumZipManager.getInstance().getAlbumPath(orderId)
            if (File(albumPath).exists()) {
                val album = AlbumUtils.loadAlbum(albumPath)
                if (album != null) {
                    item.data = LQAlbumPacket.pack(album)
                    val cachePath = AlbumUtils.getAlbumCacheDir()
                    val file: File
                    // An album that was modified locally is packed again into its own folder
                    val toLocalFile: Boolean = albumPath.contains(cachePath, false)
                    if (toLocalFile) {
                        item.setHasModifyAlbum(true)
                        file = File(albumPath + File.separator + "album.zip")
                        if (item.data != null) {
                            if (file.exists()) {
                                // Deleting first makes createNewFile start from an empty file
                                // instead of leaving old bytes beyond the new length.
                                FileUtils.forceDeleteFile(file)
                            }
                            file.createNewFile()
                            val stream = FileOutputStream(file)
                            try {
                                stream.write(item.data)
                                stream.flush()
                            } catch (e: Exception) {
                                com.winom.olog.Log.error("AlbumZipUtils", "write album error " + e)
                                stream.close()
                                FileUtils.forceDeleteFile(file)
                            } finally {
                                stream.close()
                            }
                        }
                    } else {
                        file = File(albumPath + ".zip")
                    }
                    if (file.exists()) {
                        item.md5 = FileUtils.getFileMd5(file)
                    }
                }
            }
        }
        return item
    }

    fun isSpecialTemplate(id: String): Boolean {
        return id == "SpecialTemplate"
    }

    /**
     * Fonts are looked up by their id. An unknown font, or one with no paths, resolves to an empty
     * string; otherwise the first entry of absolutePath is used.
     */
    fun inflateImageGroup(resLayout: LQAlbumResLayout): LQImageGroup? {
        return resLayout.inflate(object : LQAlbumFontReader {
            override fun getAbsFontPath(font: LQFont?): String {
                val manager = FontPackManager.getInstance()
                val item: FontItem? = manager.getFontByName(font?.id)
                if (item == null) {
                    com.winom.olog.Log.error("AlbumZipUtils", "font is null")
                    return ""
                }
                val path = item.absolutePath.toArray()
                if (path.isEmpty()) {
                    return ""
                }
                return path[0] as String
            }
        })
    }

    /**
     * Only a list of exactly two tags is copied: the first gives tag and tagId, the second gives
     * subTag and subTagId. A null entry sets its pair to null, and any other count leaves info
     * unchanged.
     */
    fun copyTagInfo(info: AlbumLayoutInfo, it: QueryTemplatItem.LlOrBlItem) {
        if (CollectionUtils.isEmpty(it.tg) || it.tg.size != 2) {
            return
        }
        info.tag = (it.tg[0] as QueryTemplatItem.LlOrBlItem.TagItem?)?.name
        info.tagId = (it.tg[0] as QueryTemplatItem.LlOrBlItem.TagItem?)?.tid
        info.subTag = (it.tg[1] as QueryTemplatItem.LlOrBlItem.TagItem?)?.name
        info.subTagId = (it.tg[1] as QueryTemplatItem.LlOrBlItem.TagItem?)?.tid
    }

    /**
     * Accepts exactly the type codes 4, 6, 8 and 9.
     */
    fun isSupportedType(type: Int): Boolean {
        return type == 6
                || type == 9
                || type == 8
                || type == 4
    }

    /**
     * secondLayer is ignored; the result depends only on secondGrid being 0.
     */
    fun isSecondZero(secondLayer: Int, secondGrid: Int): Boolean {
        return secondGrid == 0
    }

    /**
     * An item is queued when its unpack folder is missing or when its stored record's md5 differs.
     * Queuing removes any equal entry first and then appends, so each item appears once, at the
     * end. Otherwise the stored record is refreshed from the server item and saved.
     */
    fun collectDownloadItems(
        needDownloadList: ArrayList<QueryTemplatItem.LlOrBlItem>,
        fonts: HashSet<String>,
        datas: List<QueryTemplatItem.LlOrBlItem>
    ) {
        val appProperties = AppProperties.getInstance()
        val context = appProperties.context
        val rootPath = context.filesDir.absolutePath + File.separator
        for (item in datas) {
            // md5 must be set before the path is built, because the unpack folder is named after
            // it. With pm "abc" and filesDir "/f", unZipPath becomes "/f/abc" and zipFile becomes
            // "/f/abc.zip".
            item.md5 = item.pm
            val path = rootPath + item.md5
            item.unZipPath = path
            item.zipFile = File("$path.zip")
            item.from = 2
            if (!PathUtils.fileExists(path)) {
                if (needDownloadList.contains(item)) {
                    needDownloadList.remove(item)
                }
                needDownloadList.add(item)
            } else {
                // The stored record is matched by both id and version, so a new version is
                // compared against its own record.
                val layoutInfo = DataCenter.getSettingStore().findByIdAndVersion(item.id, item.v)
                // The unpacked copy is outdated when its md5 differs from the server's
                if (layoutInfo.md5 != item.md5) {
                    if (needDownloadList.contains(item)) {
                        needDownloadList.remove(item)
                    }
                    needDownloadList.add(item)
                } else {
                    layoutInfo.name = item.n
                    layoutInfo.md5 = item.pm
                    layoutInfo.id = item.id
                    layoutInfo.setType(item.t)
                    layoutInfo.unPath = item.unZipPath
                    layoutInfo.path = item.pp
                    layoutInfo.sdkVersion = item.sv
                    layoutInfo.version = item.v
                    layoutInfo.albumType = item.at
                    layoutInfo.coverPath = item.cp
                    layoutInfo.photoCount = item.c
                    copyTagInfo(layoutInfo, item)
                    layoutInfo.schoolIds = item.st
                    DataCenter.getSettingStore().save(layoutInfo)
                }
            }
            if (!item.f.isNullOrEmpty()) {
                // The split does not trim, so "A, B" adds "A" and " B". Repeated names collapse in
                // the set.
                val fontNames = item.f.split(",")
                fonts.addAll(fontNames)
            }
        }
    }

    /**
     * Only an LQTextItem with the matching childElementId is applied. When showDefaultHint is
     * true, the text goes into md5; otherwise it goes into path.
     */
    fun applyTextItemLayout(element: ElementRelationInfo, layoutGroup: LQImageGroup?, showDefaultHint: Boolean): Boolean {
        if (layoutGroup == null) {
            return false
        }
        val textItem = layoutGroup.findItem(element.childElementId)
        if (textItem !is LQTextItem) {
            return false
        }
        if (showDefaultHint) {
            element.md5 = textItem.text
        } else {
            element.path = textItem.text
        }
        element.hint = textItem.placeHolder
        // For type 105 an empty placeholder is replaced with the default text hint resource, so
        // that type always ends with a hint.
        if (element.type == 105 && element.hint.isNullOrEmpty()) {
            element.hint = AppUtils.getString(ResourceIds.defaultTextHint)
        }
        return true
    }

    /**
     * Any item type with the matching id is accepted. Without fixedSize, the element takes the
     * item's width and height; with it, the size is kept and only a non-empty background is copied
     * as the local path. Visibility is updated in both cases.
     */
    fun applyImageItemLayout(element: ElementRelationInfo, layoutGroup: LQImageGroup?, fixedSize: Boolean): Boolean {
        if (layoutGroup == null) {
            return false
        }
        val imageItem = layoutGroup.findItem(element.childElementId)
        if (imageItem == null) {
            return false
        }
        if (!fixedSize) {
            element.width = imageItem.size.width
            element.height = imageItem.size.height
        } else if (!TextUtils.isEmpty(imageItem.background)) {
            element.setLocalPath(imageItem.background)
        }
        // 0 when the item is shown, 1 when it is hidden
        element.visible = if (imageItem.isVisible) 0 else 1
        return true
    }
}
