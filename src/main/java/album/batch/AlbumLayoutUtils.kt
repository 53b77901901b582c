/*
 * Matches album resource layouts to a page and feeds the matches into a layout selector, rebuilds
 * per-element edit lists from stored element relations, renders the page, and writes the album
 * JSON to a cache folder. inflateGroup turns a page's stored diff into an LQImageGroup.
 * fillDiffSparse groups the database relations of that page into image and label sparse arrays,
 * keyed by element order. buildItems then walks the layout's elements and reads those arrays by
 * the same running index. It creates relations, with createLabelItem handling labels, sends the
 * edited ones to AlbumRenderManager, and writes the returned diff and state back onto the page
 * record.
 */
package album.batch

import android.graphics.RectF
import android.text.TextUtils
import android.util.SizeF
import android.util.SparseArray
import app.album.db.AlbumDatabaseManager
import app.album.label.TypeMappersKt.getType
import app.album.render.AlbumRenderManager
import app.data.local.AlbumLayoutInfo
import app.resource2.ResourceIds
import app.util.AppUtils
import album.image.AlbumResourceItem
import album.storage.ElementRelationInfo
import album.storage.PageRelationInfo
import com.soldelix.bizalbum.model.EditTextItem
import com.soldelix.growalbum.model.TextErrorItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.utils.FileUtils
import com.soldelix.tonot.libmediaeffect.album.LQAlbum
import com.soldelix.tonot.libmediaeffect.album.LQAlbumLabel
import com.soldelix.tonot.libmediaeffect.album.LQAlbumPage
import com.soldelix.tonot.libmediaeffect.album.LQAlbumResLayout
import com.soldelix.tonot.libmediaeffect.album.diff.LQAlbumPageDiff
import com.soldelix.tonot.libmediaeffect.album.selector.LQAlbumLayoutSelector
import com.soldelix.tonot.libmediaeffect.page.LQPageImage
import com.soldelix.tonot.libmediaeffect.page.LQPageMaterial
import com.soldelix.tonot.libmediaeffect.widgets.LQImageGroup
import com.soldelix.tonot.libmediaeffect.widgets.LQTextItem
import java.io.File
import java.io.FileOutputStream

internal object AlbumLayoutUtils {

    /**
     * 对比数据库的schoolId
     */
    fun isVisibleToSchool(layoutinfo: AlbumLayoutInfo, schoolId: String): Boolean {
        // A layout with no school ids is visible to every school.
        if (layoutinfo.schoolIds.isNullOrEmpty()) {
            return true
        }
        return layoutinfo.schoolIds.contains(schoolId)
    }


    /**
     * 对比数据库的AlbumType是否过滤
     */
    fun isBitSet(info: AlbumLayoutInfo, type: Int): Boolean {
        // An albumType of 0 means the layout is not restricted to any section type.
        if (info.albumType == 0) {
            return true
        }
        // Infix shl binds looser than minus, so this tests bit (type - 1): for type 3 the mask is
        // 4, and albumType 5 (binary 101) passes because 5 and 4 is 4.
        return (info.albumType and (1 shl type - 1)) > 0
    }

    /**
     * Gives the same mask as isBitSet; index 1 gives 1 and index 3 gives 4.
     */
    fun albumTypeMask(index: Int): Int {
        return 1 shl index - 1;
    }

    /**
     * 判断布局的尺寸、类型、位置、材质和标记是否与当前页相符
     */
    fun matchesPage(layout: LQAlbumResLayout, page: LQAlbumPage?): Boolean {
        // A null page never matches; size and type must be equal.
        if (page == null || page.size != layout.size || layout.type != page.type) return false

        // A layout with General location fits any page location.
        if (layout.location != LQAlbumPage.PageLocation.General && layout.location != page.location)
            return false

        // General material likewise fits any page material.
        if (LQPageMaterial.General != layout.material && page.material != layout.material) return false

        // Signs are compared only when both page and layout have one.
        if (!page.sign.isNullOrEmpty() && !layout.sign.isNullOrEmpty() && !TextUtils.equals(page.sign, layout.sign))
            return false

        return true
    }

    private fun isSameId(info: AlbumLayoutInfo, other: AlbumLayoutInfo?): Boolean {
        // A missing reference record never matches; otherwise the two records match when their
        // tagId values are equal.
        other ?: return false
        return info.tagId == other.tagId
    }

    /**
     * 筛选与当前页匹配的布局并加入selector
     */
    fun addMatchingLayouts(
        selector: LQAlbumLayoutSelector,
        page: LQAlbumPage?,
        infos: List<AlbumLayoutInfo>,
        classId: String,
        sectionType: Int,
    ) {
        // When the class has no related school, the school id falls back to an empty string.
        val school = DataCenter.getAccStg().entityDao.findFirstRelated(classId)
        val schoolId = school?.uid ?: ""
        // page is dereferenced with !!, so a null page throws here. The record found for the
        // page's current layout id and version is then the only tagId that isSameId accepts, and
        // no layout is added when the lookup returns null.
        val existingInfo =
            DataCenter.getSettingStore().findByIdAndVersion(page!!.layout.id, page.layout.version)

        infos.forEach {
            // Layouts whose files fail to load are skipped.
            val res = LQAlbumResLayout.load(it.unPath)
            if (res != null) {
                if (isVisibleToSchool(it, schoolId) && isBitSet(it, sectionType) && matchesPage(
                        res,
                        page
                    ) && isSameId(it, existingInfo)
                ) {
                    val images = AlbumZipUtils.inflateImageGroup(res)

                    if (images != null) {
                        val sizes = mutableListOf<SizeF>()
                        res.elements.forEach {
                            it.images.forEach {
                                // Background images are left out, so sizes holds one entry per
                                // content image found in the group, in element order.
                                if (it.contentType != LQPageImage.ContentType.PageBackground) {
                                    images.findItem(it.id)?.let { image ->
                                        sizes.add(image.size)
                                    }
                                }
                            }
                        }
                        // A layout with no content images is not offered to the selector.
                        if (!sizes.isEmpty()) {
                            selector.addLayoutInfo(
                                selector.LayoutInfo(
                                    it.id,
                                    it.version,
                                    sizes.toTypedArray()
                                )
                            )
                        }
                    }
                }
            }
        }

    }


    /**
     * 填充list
     */
    fun fillDiffSparse(
        group: LQImageGroup?,
        item: PageRelationInfo,
        textItem: ElementRelationInfo?, mStartCount: Boolean,
        sizeFList: ArrayList<SizeF>,
        rectFList: ArrayList<RectF>,
        diffImageSparse: SparseArray<ArrayList<ElementRelationInfo>>,
        diffLabelsSparse: SparseArray<ArrayList<ElementRelationInfo>>,
    ): Int {
        // The counter starts at 1 when mStartCount is set. It grows once per full-type relation,
        // even when that relation has no item in the group.
        var mCountImageT = if (mStartCount) {
            1
        } else {
            0
        }
        var imageSparseIndex = 0
        var labelSparseIndex = 0
        val list = AlbumDatabaseManager.INSTANCE.elementDao.findOrderedByPage(
            item.orderId,
            item.userId,
            item.albumId,
            item.sheetId,
            item.pageId,
        )
        // Relations are grouped by elementId while keeping database order.
        var tmpList = ArrayList(list)

        var editId: String? = null

        val map = mutableMapOf<String, MutableList<ElementRelationInfo>>()
        for (rela in tmpList) {
            // Relations of type 3 are ignored completely.
            if (rela.type == 3) continue
            // The element that holds the edited text item is remembered so that its whole group is
            // skipped below.
            if (textItem != null && textItem.childElementId == rela.childElementId) {
                editId = rela.elementId
            }
            if (map.containsKey(rela.elementId)) {
                map[rela.elementId]?.add(rela)
            } else {
                val relativeList = ArrayList<ElementRelationInfo>()
                relativeList.add(rela)
                map[rela.elementId] = relativeList
            }
        }

        // The map is insertion-ordered, so sparse indexes follow each elementId's first appearance
        // in the database list. Image and label entries of one element share the same index.
        map.forEach {
            if (it.key == editId) {
                return@forEach
            }
            val diffList = it.value
            if (diffList.isEmpty()) {
                return@forEach
            }
            val imageList = ArrayList<ElementRelationInfo>()
            val labelList = ArrayList<ElementRelationInfo>()
            diffList.forEach {
                if (it.isFullType) {
                    mCountImageT++
                }
                // A relation with no matching item in the group is dropped after it has been
                // counted.
                val diff = group?.findItem(it.childElementId) ?: return@forEach
                if (it.isFullType) {
                    if (it.md5.isNullOrEmpty()) {
                        // A missing md5 is filled from the diff item's background.
                        it.md5 = diff.background
                    }
                    imageList.add(it)
                    // A size is added only when the diff item has an image size, but a face rect
                    // is added for every image. The two lists can therefore differ in length.
                    diff.imageSize?.let { size ->
                        sizeFList.add(
                            SizeF(
                                size.width.toFloat(),
                                diff.imageSize.height.toFloat()
                            )
                        )
                    }
                    rectFList.add(diff.faceRect)
                } else {
                    labelList.add(it)
                }
            }

            if (imageList.isNotEmpty()) {
                diffImageSparse.put(imageSparseIndex, imageList)
            }

            if (labelList.isNotEmpty()) {
                diffLabelsSparse.put(labelSparseIndex, labelList)
            }

            // The index moves only for elements that added something, and both indexes stay equal.
            // Example: element A has only images, B only labels, C both. A lands at image index 0,
            // B at label index 1, and C at index 2 in both arrays.
            if (imageList.isNotEmpty() || labelList.isNotEmpty()) {
                imageSparseIndex++
                labelSparseIndex = imageSparseIndex
            }
        }

        return mCountImageT
    }

    /**
     * 填充diff
     */
    fun inflateGroup(item: PageRelationInfo): LQImageGroup? {
        // A page with no stored diff gives null.
        val diff = item.diff?.let { LQAlbumPageDiff.GenDiff(it.toByteArray()) }
        return diff?.inflate()
    }

    /**
     * 填充json
     */
    fun saveAlbumJson(
        album: LQAlbum?,
        item: PageRelationInfo,
        unZipPath: String,
    ): Boolean {
        val json = album?.encode()

        // A null album or an empty encoding is reported as a failure.
        if (json.isNullOrEmpty()) {
            com.winom.olog.Log.info("BatchEditPresenter", "json ----> is null")
            return false
        }
        // Each order gets its own cache folder, and the JSON is always named album.json inside it.
        val cacheDir = "${AlbumUtils.getAlbumCacheDir()}${item.orderId}${File.separator}"
        val cacheFile = "${cacheDir}album.json"
        val dir = File(cacheDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // An existing album.json is deleted and created again, so no content from an earlier save
        // is left.
        val file = File(cacheFile).apply {
            if (exists()) {
                FileUtils.forceDeleteFile(this)
            }
        }
        file.createNewFile()
        val fis = FileOutputStream(file)
        try {
            fis.write(json.toByteArray())
            fis.flush()
            val fromFile =
                File("${unZipPath}${File.separator}scenes.json")
            val toFile = File("${cacheDir}scenes.json")
            // scenes.json is copied from the unzipped folder only once; a copy that already exists
            // is kept.
            if (!toFile.exists()) {
                toFile.createNewFile()
                FileUtils.copyFile(fromFile, toFile)
            }

        } catch (e: Exception) {
            com.winom.olog.Log.info("BatchEditPresenter", "write error ---->  $e")
            return false
        } finally {
            fis.close()
        }
        return true
    }

    /**
     * 创建内容型列表
     */
    fun buildItems(
        load: LQAlbumResLayout,
        item: PageRelationInfo,
        group: LQImageGroup,
        diffImageSparse: SparseArray<ArrayList<ElementRelationInfo>>,
        imageSize: Int,
        diffLabelsSparse: SparseArray<ArrayList<ElementRelationInfo>>,
        addElements: ArrayList<ElementRelationInfo>,
        addItems: ArrayList<Any>,
        textErrorItem: TextErrorItem,
    ): ElementRelationInfo? {
        // Holds the last type-114 label relation met across all elements. Null is returned when
        // there is none.
        var myText: ElementRelationInfo? = null
        var sparseIndex = 0
        load.elements.forEach { albumElement ->
            val diffElement = ArrayList<ElementRelationInfo>()
            // SparseArray.get returns null for an index that fillDiffSparse never filled.
            val tmpImageT = diffImageSparse[sparseIndex]
            val tmpLabelsT = diffLabelsSparse[sparseIndex]

            var hasText = false

            if (albumElement.images.size == 1 && albumElement.labels.isNullOrEmpty() && albumElement.images[0].contentType == LQPageImage.ContentType.PageBackground) {
                val image = albumElement.images[0]

                ElementRelationInfo(
                    item.orderId,
                    item.userId,
                    item.albumId,
                    item.sheetId,
                    item.pageId,
                    albumElement.id,
                    image.id,
                    0,
                    getType(image)
                ).apply {
                    progress = image.progress.ordinal
                }.let {
                    diffElement.add(it)
                }
                // 纯背景元素不加入列表，也不占用diff下标
                return@forEach
            } else {
                var imageCount = 0
                for (i in 0 until albumElement.images.size) {
                    val image = albumElement.images[i]
                    ElementRelationInfo(
                        item.orderId,
                        item.userId,
                        item.albumId,
                        item.sheetId,
                        item.pageId,
                        albumElement.id,
                        image.id,
                        i,
                        getType(image)
                    ).apply {
                        progress = image.progress.ordinal
                    }.let { relation ->
                        if (!tmpImageT.isNullOrEmpty() && tmpImageT.size > imageCount) {
                            val imageWithMd5 = tmpImageT[imageCount]

                            relation.md5 = imageWithMd5.md5
                            relation.path = imageWithMd5.path
                            relation.edited = 1
                            imageCount++
                        }
                        diffElement.add(relation)
                    }
                }
                var labelCount = 0
                for (i in albumElement.labels.indices) {
                    val label = albumElement.labels[i]
                    createLabelItem(
                        label,
                        item,
                        albumElement.id,
                        i,
                        group
                    ).let { relation ->
                        if (!tmpLabelsT.isNullOrEmpty() && tmpLabelsT.size > labelCount) {
                            val labelWithMd5 = tmpLabelsT[labelCount]
                            // The md5 is copied only when the label types match, but the stored
                            // entry is used up either way.
                            if (labelWithMd5.type == relation.type) {
                                relation.md5 = labelWithMd5.md5
                                relation.edited = 1
                            }
                            labelCount++
                        }

                        // Type 114 marks a text label; finding one keeps sparseIndex from
                        // advancing for this element.
                        if (relation.type == 114) {
                            hasText = true
                            myText = relation
                        }
                        diffElement.add(relation)
                    }
                }
            }
            // One EditTextItem is added per element that produced relations. The boolean is true
            // when the element has images.
            if (diffElement.isNotEmpty()) {
                addElements.addAll(diffElement)
                addItems.add(
                    EditTextItem(
                        item.name,
                        item.orderId,
                        item.sheetId,
                        item.albumId,
                        item.userId,
                        item,
                        diffElement,
                        0,
                        imageSize,
                        albumElement.images.size != 0,
                        ""

                    )
                )
            }
            // 含文字的元素不推进diff下标
            if (!hasText) {
                // This mirrors fillDiffSparse, where the element holding the edited text also
                // takes no sparse index.
                sparseIndex++
            }
        }
        // Only edited relations are sent to the renderer, and a path is sent only for images. A
        // full-type md5 shorter than 25 characters is sent with kind 4; every other relation is
        // sent with kind 0.
        val param = ArrayList<AlbumResourceItem>()
        addElements.forEach {
            if (it.edited == 1) {
                param.add(
                    AlbumResourceItem(
                        it.childElementId,
                        it.isFullType,
                        it.md5,
                        if (it.isFullType) it.path else null,
                        if (it.md5 != null && it.isFullType && it.md5!!.length < 25) {
                            4
                        } else {
                            0
                        }
                    )
                )
            }
        }

        // The returned diff replaces the page's stored diff below.
        val diffResult = AlbumRenderManager.renderPage(
            item.albumId,
            item.userId,
            item.orderId,
            item.pageId,
            param,
            null,
            false,
            -1,
            true,
            textErrorItem
        )
        // After rendering, an md5 listed in elementMap for a relation's child id overrides that
        // relation's md5 and clears its edited flag.
        textErrorItem.elementMap?.let {
            if (it.isNotEmpty()) {
                addElements.forEach {
                    val md5 = textErrorItem.elementMap!![it.childElementId] as String?
                    if (md5 != null) {
                        it.md5 = md5
                        it.edited = 0
                    }
                }
            }
        }
        //更新diff和状态
        item.diff = diffResult
        // State 1 is set together with the new diff.
        item.state = 1
        addElements.forEach {
            if (it.edited == 1) {
                // Short md5 values, which are the ones sent as kind 4, are cleared on relations
                // still marked edited.
                if (it.md5 != null && it.isFullType && it.md5!!.length < 25) {
                    it.md5 = null
                }
            }

        }
        return myText
    }

    /**
     * 创建文字等标签元素
     */
    fun createLabelItem(
        label: LQAlbumLabel,
        item: PageRelationInfo,
        elementId: String,
        index: Int,
        group: LQImageGroup,
    ): ElementRelationInfo {
        val relation = ElementRelationInfo(
            item.orderId,
            item.userId,
            item.albumId,
            item.sheetId,
            item.pageId,
            elementId,
            label.id,
            index,
            getType(label)
        )
        // The label's date format is stored as its string form.
        relation.format = label.dateFormat.toString()
        val imageItem = group.findItem(label.id)
        relation.progress = label.progress.ordinal
        // Only text items supply a hint and current text, and the text is kept in path.
        if (imageItem is LQTextItem) {
            relation.hint = imageItem.placeHolder
            relation.path = imageItem.text
            // Labels of type 105 or 102 with no placeholder get the app's default placeholder
            // string.
            if ((relation.type == 105 || relation.type == 102) && TextUtils.isEmpty(relation.hint)) {
                relation.hint = AppUtils.getString(ResourceIds.defaultPlaceholder)
            }
        }
        return relation
    }
}
