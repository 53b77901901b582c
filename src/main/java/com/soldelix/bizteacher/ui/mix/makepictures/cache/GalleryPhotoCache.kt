/*
 * Holds three gallery photo pages in LiveData (keys 1, 2 and 3, made at startup) and a second
 * index that maps each original image path to the items stored for it under each page type. The
 * three setters pass through updatePage, which merges the incoming list into the stored page under
 * a lock and then sets the values again so observers are told. The two photo getters do not hand
 * out a page directly: they clone the page chosen by currentType and index the clones by path.
 * removePage only records a type in currentType, and clear empties every page and the index.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.cache

import androidx.lifecycle.MutableLiveData
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

object GalleryPhotoCache : PhotoPageCache {

    private val pageLists = MutableLiveData<ConcurrentHashMap<Int, MutableLiveData<List<GalleryPhotoItem>>>>().apply {
        initPageLiveData(this)
    }
    private val currentType: MutableLiveData<Int> = MutableLiveData()

    /**
     * 存储原始图片地址（key）和它对应的各类型图片列表
     */
    private val originalPathAndWorkMap = ConcurrentHashMap<String, ConcurrentHashMap<Int, MutableList<GalleryPhotoItem>>>()

    /**
     * Keeps list1's order, swaps in list2's equal instance wherever one exists, then appends the
     * list2 items list1 lacks: [A, B] with [B', C], where B' equals B, gives [A, B', C]. The
     * filter is checked against list1 before anything is added, so [C, C] in list2 appends C
     * twice. If either list is null, nothing changes.
     */
    private fun mergePhotoLists(
        list1: MutableList<GalleryPhotoItem>?,
        list2: List<GalleryPhotoItem>?
    ) {
        list1?.let {
            for ((index, item) in it.withIndex()) {
                val pickItem = list2?.firstOrNull { it == item }
                if (pickItem != null) {
                    list1[index] = pickItem
                }
            }
        }
        if(list2 != null && list1 != null) {
            list1.addAll(list2.filter { !list1.contains(it) })
        }
    }

    /**
     * Inner maps and lists are created on first use, and items are appended without a duplicate
     * check, so calling setPhotos twice with the same item stores it twice. A null path stores
     * nothing.
     */
    private fun cachePhotoByPath(type: Int, originalPath: String?, pickItem: GalleryPhotoItem) {
        originalPath?.let {
            if (originalPathAndWorkMap[it] == null) {
                originalPathAndWorkMap[it] = ConcurrentHashMap()
            }
            if (originalPathAndWorkMap[it]!![type] == null) {
                originalPathAndWorkMap[it]!![type] = mutableListOf()
            }
            originalPathAndWorkMap[it]!![type]!!.add(pickItem)
        }
    }

    /**
     * 将源数据复制一遍
     */
    private fun copyPhotosToLiveData(type: Int, data: MutableLiveData<List<GalleryPhotoItem>>): MutableLiveData<List<GalleryPhotoItem>> {
        // Earlier copies of these items are dropped from the index before the new copies are added.
        data.value?.forEach { item -> item.path?.let { originalPathAndWorkMap[it]?.remove(type) } }
        // Inside apply, `it` is still the source item, so the clone takes extraData's name as its
        // path but is indexed under the source item's path.
        val photos = data.value?.map {
            (it.clone() as GalleryPhotoItem).apply {
                this.path = it.extraData?.name ?: it.path
                this.extraData = null
                cachePhotoByPath(type, it.path, this)
            }
        } ?: ArrayList<GalleryPhotoItem>()
        // Set at once, as the callers read the value straight away; the constructor is safe off the main thread.
        val liveData = MutableLiveData<List<GalleryPhotoItem>>(photos)
        return liveData
    }

    /**
     * 初始化缓存页面（1：原图，2：精选，3：编辑）
     */
    private fun initPageLiveData(picturePages: MutableLiveData<ConcurrentHashMap<Int, MutableLiveData<List<GalleryPhotoItem>>>>) {
        val map = ConcurrentHashMap<Int , MutableLiveData<List<GalleryPhotoItem>>>()

        val originalPage = MutableLiveData<List<GalleryPhotoItem>>().apply {
            setValue(mutableListOf())
        }
        val pickPage = MutableLiveData<List<GalleryPhotoItem>>().apply {
            setValue(mutableListOf())
        }
        val editorPage = MutableLiveData<List<GalleryPhotoItem>>().apply {
            setValue(mutableListOf())
        }
        map[1] = originalPage
        map[2] = pickPage
        map[3] = editorPage

        picturePages.setValue(map)
    }

    private fun updatePage(type: Int, galleryPhotoItemList: List<GalleryPhotoItem>) {
        synchronized(this) {
            val pageMap = pageLists.value!!

            if (!pageMap.containsKey(type)) {
                pageMap[type] = MutableLiveData(mutableListOf())
            }

            // If the page value is not a MutableList, the cast gives null and the merge does
            // nothing.
            val list = pageMap[type]?.value as? MutableList<GalleryPhotoItem>

            mergePhotoLists(list, galleryPhotoItemList)

            // The same map and list are set again so that observers of both the page map and the
            // single page fire.
            pageLists.setValue(pageMap)

            val pageList = pageLists.value!![type]?.value
            pageMap[type]?.setValue(pageList)
        }
    }

    override fun setPhotos(galleryPhotoItemList: List<GalleryPhotoItem>) {
        updatePage(1, galleryPhotoItemList)
        galleryPhotoItemList.forEach { cachePhotoByPath(1, it.path, it) }
    }

    override fun setSelectedPhotos(galleryPhotoItemList: List<GalleryPhotoItem>) {
        updatePage(2, galleryPhotoItemList)
    }

    override fun setEditedPhotos(galleryPhotoItemList: List<GalleryPhotoItem>) {
        updatePage(3, galleryPhotoItemList)
    }

    override fun removePage(type: Int) {
        // postValue applies the value later on the main thread, so a getter called at once may
        // still read the old type.
        currentType.postValue(type)
    }

    override fun getAllPages(): MutableLiveData<ConcurrentHashMap<Int, MutableLiveData<List<GalleryPhotoItem>>>> =
        pageLists

    /**
     * Whatever page currentType picks, the clones are indexed under type 3. With no type set, the
     * result is an empty list.
     */
    override fun getPhotos(): MutableLiveData<List<GalleryPhotoItem>> =
        copyPhotosToLiveData(3, currentType.value?.let { pageLists.value!!.get(it) } ?: MutableLiveData())

    override fun getSelectedPhotos(): MutableLiveData<List<GalleryPhotoItem>> =
        copyPhotosToLiveData(2, currentType.value?.let { pageLists.value!!.get(it) } ?: MutableLiveData())

    override fun getPageCount(): MutableLiveData<Int> =
        currentType

    override fun clear() {
        pageLists.value?.apply {
            for ((_, value) in this) {
                (value.value as? MutableList<GalleryPhotoItem>)?.clear()
            }
        }
        originalPathAndWorkMap.clear()
    }

    override fun getPagesByName(name: String?): ConcurrentHashMap<Int, MutableList<GalleryPhotoItem>> {
        // Returns the index's own inner map, not a copy.
        return if (name == null) ConcurrentHashMap() else (originalPathAndWorkMap[name] ?: ConcurrentHashMap())
    }
}
