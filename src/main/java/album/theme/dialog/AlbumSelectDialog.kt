/*
 * Shows a full-screen album picker with all, person, cloud and local tabs, and reports the tapped
 * album to an OnAlbumSelectListener before closing. onCreate wires the views and opens tab 0.
 * selectTab restyles the tabs and either reuses a per-tab cached list or loads one on
 * ThreadManager, and refreshList fills the adapter on the UI thread. Cloud albums come from
 * entities linked to classId. Local albums come from MediaStore grouped by folder name, with
 * pathMap holding each folder's files for the click handler.
 */
package album.theme.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldelix.memory.R
import app.album.check.CheckAlbumService
import app.download.EntityBiz
import app.service.ServiceManager
import app.util.AppProperties
import app.util.AppUtils
import com.soldelix.bizalbum.adapter.CheckAlbumAdapter
import com.soldelix.bizgroup.model.CheckAlbumItem
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.utils.ThreadManager
import com.soldelix.tonot.uibase.dialog.LoadingDialog
import com.soldelix.tonot.uibase.tools.PinyinUtils
import com.soldelix.tonot.uibase.tools.StashHolder
import com.soldelix.tonot.uibase.widget.SideBar
import java.util.Locale

class AlbumSelectDialog(context: Context, private val onSelectListener: OnAlbumSelectListener) : LoadingDialog(context, R.style.FullScreenDialog) {

    private lateinit var tvRight: TextView
    private lateinit var tvAllAlbum: TextView
    private lateinit var tvPersonAlbum: TextView
    private lateinit var tvCloudAlbum: TextView
    private lateinit var tvLocalAlbum: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var sidebar: SideBar
    private lateinit var tvSelect: TextView
    private lateinit var tvClassName: TextView
    private lateinit var tvEmptyTitle: TextView
    private lateinit var tvEmptyDesc: TextView
    private lateinit var emptyGroup: Group
    private lateinit var overlayView: View
    private lateinit var adapter: CheckAlbumAdapter
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Starts at -1 so the first selectTab(0) from onCreate passes the same-tab check; tab values
     * in use are 0, 1, 2 and 4.
     */
    private var tabType: Int = -1
    /**
     * Empty until setClassId sets it; while it is empty, no class name is shown and the cloud tab
     * gets no leading own-entry row.
     */
    private var classId: String = ""
    /**
     * Lists keyed by tab type; they are written only inside recyclerView.post callbacks, so
     * updates land on the UI thread.
     */
    private val cachedItems = HashMap<Int, List<CheckAlbumItem>>()

    interface OnAlbumSelectListener {
        fun onItemSelected(item: CheckAlbumItem, name: String)
        fun onClassChanged(classId: String)
    }

    /**
     * 获取View
     */
    private fun initView() {
        findViewById<TextView>(R.id.tv_title)
        tvRight = findViewById<TextView>(R.id.tv_right)!!
        tvAllAlbum = findViewById<TextView>(R.id.tv_all_album)!!
        tvPersonAlbum = findViewById<TextView>(R.id.tv_person_album)!!
        tvCloudAlbum = findViewById<TextView>(R.id.tv_cloud_album)!!
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)!!
        sidebar = findViewById<SideBar>(R.id.sidebar)!!
        tvSelect = findViewById<TextView>(R.id.tv_select)!!
        tvClassName = findViewById<TextView>(R.id.tv_class_name)!!
        emptyGroup = findViewById<Group>(R.id.empty_group)!!
        tvEmptyDesc = findViewById<TextView>(R.id.empty_message)!!
        tvEmptyTitle = findViewById<TextView>(R.id.empty_title)!!
        overlayView = findViewById<View>(R.id.view)!!
        tvLocalAlbum = findViewById<TextView>(R.id.tv_local_album)!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_album_select)
        // Without a window the method returns before initView, so no view, adapter or tab is set
        // up.
        val window = window ?: return
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setGravity(Gravity.BOTTOM)
        initView()

        tvCloudAlbum.visibility = View.VISIBLE
        adapter = CheckAlbumAdapter(arrayListOf())
        // Reports the tapped row and closes the dialog; an album with an empty name is reported
        // under the album_name_hint string instead.
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.data[position]
            // 本地相册需要更新暂存区的媒体数据
            if (item != null && tabType == 4) {
                // pathMap is keyed by folder name, which matches item.name as set by
                // loadLocalAlbums; a missing key passes null to stashItems.
                StashHolder.stashItems(pathMap[item.name])
            }
            onSelectListener.onItemSelected(item, if (TextUtils.isEmpty(item.name)) {
                AppUtils.getString(R.string.album_name_hint)
            }  else {
                item.name
            })
            dismiss()
        }
        // Tabs 0 and 1 use this three-column grid and tabs 2 and 4 use the linear manager; both
        // are kept as fields because the sidebar listener scrolls through them directly.
        gridLayoutManager = GridLayoutManager(context, 3)
        linearLayoutManager = LinearLayoutManager(context)

        tvAllAlbum.setOnClickListener {
            selectTab(0)
        }

        tvPersonAlbum.setOnClickListener {
            selectTab(1)
        }

        tvCloudAlbum.setOnClickListener {
            selectTab(2)
        }

        tvLocalAlbum.setOnClickListener { selectTab(4) }

        tvRight.setOnClickListener {
            dismiss()
        }

        overlayView.setOnClickListener {
            dismiss()
        }

        // Does not change classId itself; the host gets the current id and can reply through
        // setClassId.
        tvClassName.setOnClickListener {
            onSelectListener.onClassChanged(classId)
        }

        // Scrolls the first row whose initial matches the touched letter to the top. The initial
        // is recomputed from the name's pinyin, and empty names count as "#"; for example, if
        // toPinyin returns "zhang" the initial is "Z". Tab 2 scrolls through the linear manager
        // and tab 1 through the grid.
        sidebar.setOnTouchingLetterChangedListener { s ->
            for ((index, item) in adapter.data.withIndex()) {
                val letter : String
                if (TextUtils.isEmpty(item.name)) {
                    letter = "#"
                } else {
                    val pinyin = PinyinUtils.toPinyin(item.name)
                    letter = pinyin.substring(0, 1).uppercase(Locale.getDefault())
                }
                if (letter == s) {
                    if (tabType == 2) {
                        linearLayoutManager.scrollToPositionWithOffset(index, 0)
                    } else {
                        gridLayoutManager.scrollToPositionWithOffset(index, 0)
                    }
                    break
                }
            }
        }
        sidebar.setTextView(tvSelect)
        recyclerView.adapter = adapter
        // 默认选择全部
        selectTab(0)
    }

    /**
     * 切换tab：0 全部，1 个人，2 云相册，4 本地相册
     */
    fun selectTab(type: Int) {
        // Re-selecting the current tab does nothing, so it neither reloads nor shows loading.
        if (tabType == type) {
            return
        }

        tabType = type
        adapter.setMode(tabType)
        if (tabType == 2 || tabType == 4) {
            recyclerView.layoutManager = linearLayoutManager
        } else {
            recyclerView.layoutManager = gridLayoutManager
        }

        // Cleared only in refreshList, which runs on a cache hit and for a load whose tab is still
        // current when it finishes.
        showLoading()
        sidebar.visibility = if (type == 0 ||
                                    type == 4) {
            View.GONE
        } else {
            View.VISIBLE
        }

        tvClassName.visibility = if (type == 2) {
            View.VISIBLE
        } else {
            View.GONE
        }

        val selectTextColor = AppUtils.getColor(R.color.chuse100)
        val normalTextColor = AppUtils.getColor(R.color.chuse200)

        tvPersonAlbum.setTextColor(if (type == 1) selectTextColor else normalTextColor)
        tvAllAlbum.setTextColor(if (type == 0) selectTextColor else normalTextColor)
        tvCloudAlbum.setTextColor(if (type == 2) selectTextColor else normalTextColor)
        tvLocalAlbum.setTextColor(if (type == 4) selectTextColor else normalTextColor)

        // 此处做缓存，防止频繁切换重复加载
        val items = cachedItems[tabType]
        // An empty cached list counts as a miss, so a tab that loaded nothing is queried again on
        // the next visit.
        if (items != null && items.isNotEmpty()) {
            refreshList(items)
        } else {
            // Captures the requested tab so the result is cached under it even if the user
            // switches tabs meanwhile.
            val loadType = tabType
            ThreadManager.getInstance().execute {
                val cacheItems = if (loadType == 2) {
                    loadCloudAlbums()
                } else if (loadType == 4) {
                    loadLocalAlbums()
                } else {
                    ServiceManager.getInstance().getService(CheckAlbumService::class.java).getCheckAlbums(loadType)
                }
                recyclerView.post {
                    cachedItems[loadType] = cacheItems
                    // A result for a tab the user has left is cached but not shown; for example,
                    // loading tab 2 and then tapping tab 1 keeps tab 2's list for its next visit.
                    if (tabType == loadType) {
                        refreshList(cacheItems)
                    }
                }
            }
        }
    }

    /**
     * Reads tabType when the posted block runs, so the sidebar and empty texts follow the tab that
     * is current at that moment.
     */
    private fun refreshList(items: List<CheckAlbumItem>) {
        recyclerView.post {
            dismissLoading()
            adapter.setNewData(items)

            if (tabType != 0) {
                val array = arrayListOf<String>()
                // Keeps each distinct firstLetter in list order; letters A, A, C, # give the
                // sidebar [A, C, #].
                for (item in items) {
                    if (!array.contains(item.firstLetter)) {
                        array.add(item.firstLetter)
                    }
                }
                sidebar.setPyData(array.toTypedArray())
                sidebar.postInvalidate()
            }

            // 根据tab页展示空视图内容
            when (tabType) {
                // Only the person and cloud tabs set empty texts; other tabs keep whatever texts
                // were last set.
                1 -> {
                    tvEmptyTitle.text = AppUtils.getString(R.string.empty_person_album_title)
                    tvEmptyDesc.text = AppUtils.getString(R.string.empty_person_album_desc)
                }
                2 -> {
                    tvEmptyTitle.text = AppUtils.getString(R.string.empty_cloud_album_title)
                    tvEmptyDesc.text = AppUtils.getString(R.string.empty_cloud_album_desc)
                }
            }

            // 无数据时显示空视图
            emptyGroup.visibility = if (items.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * 加载云相册列表
     */
    @SuppressLint("CheckResult")
    fun loadCloudAlbums(): List<CheckAlbumItem> {
        // Blocks its thread through blockingFirst, so it runs on ThreadManager; it returns an
        // empty list when classId has no linked entities or no infos arrive.
        val albums = arrayListOf<CheckAlbumItem>()

        refreshClassName()
        // Each link whose entityA is classId contributes its entityB as an id to look up.
        val entitys = DataCenter.getAccStg().entityStore.findAllByEntityA(classId)
        if (entitys == null || entitys.isEmpty()) {
            return albums
        }

        val shared = ArrayList<String>()
        for (item in entitys) {
            shared.add(item.entityB)
        }

        val list = EntityBiz.loadEntityInfos(shared).blockingFirst() ?: return albums
        if (list.isEmpty()) {
            return albums
        }

        // Null infos are skipped; every other info becomes a CLOUD_ALBUM row keyed by its uid.
        for (item in list) {
            val album = CheckAlbumItem()
            if (item != null) {
                album.type = CheckAlbumItem.CLOUD_ALBUM
                album.userId = item.uid
                album.name = item.nickname ?: ""

                val pinyin = PinyinUtils.toPinyin(item.nickname)
                val firstLetter = if (!TextUtils.isEmpty(pinyin)) {
                    // Uses the upper-cased first pinyin character, or "#" when there is no pinyin;
                    // AlbumFirstLetterComparator then sorts "#" after every letter.
                    pinyin.substring(0, 1).uppercase(Locale.ENGLISH)
                } else {
                    "#"
                }

                album.pinyin = pinyin ?: ""
                album.groupId = -1
                album.firstLetter = firstLetter
                albums.add(album)
            }
        }

        // Sorting runs before the insert below, so the classId row stays at index 0.
        albums.sortWith(AlbumFirstLetterComparator)

        // 有昵称时，把 classId 对应的条目放在列表首位
        if (classId.isNotEmpty()) {
            val entityInfo = DataCenter.getAccStg().entityDao.findByUid(classId)
            if (entityInfo != null && !entityInfo.nickname.isNullOrEmpty()) {
                val album = CheckAlbumItem()
                // groupId -2 and an empty firstLetter set this row apart from the -1 contact rows.
                album.groupId = -2
                album.userId = entityInfo.uid
                album.name = entityInfo.nickname
                album.pinyin = PinyinUtils.toPinyin(entityInfo.nickname)
                album.firstLetter = ""
                albums.add(0, album)
            }
        }

        return albums
    }

    /**
     * An unchanged id is ignored even when refresh is set. With refresh, cloud albums are reloaded
     * in the background, cached under the tab current at the call, and shown only if that tab is
     * still current. Without refresh, the new id is used only when the cloud tab next loads
     * instead of reusing its cache.
     */
    fun setClassId(classId: String, refresh: Boolean = false) {
        if (TextUtils.equals(classId, this.classId)) {
            return
        }

        this.classId = classId
        if (refresh) {
            val loadType = tabType
            ThreadManager.getInstance().execute {
                val items = loadCloudAlbums()
                recyclerView.post {
                    cachedItems[loadType] = items
                    if (tabType == loadType) {
                        refreshList(items)
                    }
                }
            }
        }
    }

    /**
     * 刷新 classId 对应的名称显示
     */
    fun refreshClassName() {
        // Builds the label on a background thread and posts it to tvClassName; a class "A" whose
        // first related entity is named "B" shows "A | B". A related entity without a nickname
        // falls back to its uid's stored nickname, and no class name gives an empty label.
        ThreadManager.getInstance().execute {
            val builder = StringBuilder()
            if (!TextUtils.isEmpty(classId)) {
                val name = DataCenter.getAccStg().entityDao.getNicknameByUid(classId)
                if (!TextUtils.isEmpty(name)) {
                    builder.append(name).append(" | ")
                    val relation = DataCenter.getAccStg().entityDao.findFirstRelated(classId)
                    if (relation != null) {
                        if (!TextUtils.isEmpty(relation.nickname)) {
                            builder.append(relation.nickname)
                        } else {
                            val nickname = DataCenter.getAccStg().entityDao.getNicknameByUid(relation.uid)
                            if (!nickname.isNullOrEmpty()) {
                                builder.append(nickname)
                            }
                        }
                    }
                }
            }
            tvClassName.post {
                tvClassName.text = builder.toString()
            }
        }
    }

    /**
     * 本地相册缓存
     */
    private val pathMap = HashMap<String, ArrayList<String>>()
    /**
     * Runs off the UI thread, rebuilds pathMap from scratch and returns one album per folder name;
     * folders that share a name in different locations merge into one album.
     */
    @SuppressLint("CheckResult")
    fun loadLocalAlbums(): List<CheckAlbumItem> {
        val albums = arrayListOf<CheckAlbumItem>()
        pathMap.clear()
        // Rows come newest-modified first, so each folder's list in pathMap runs from the newest
        // file to the oldest.
        val projection = arrayOf(MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE)
        val selection = String.format(Locale.ENGLISH, "(%s = ? OR %s = ?) AND %s > 0", MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.SIZE)
        val selectionArgs = arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
        val context = AppProperties.getInstance().context
        val contentUri = MediaStore.Files.getContentUri("external")
        val cursor = context.contentResolver.query(contentUri, projection, selection, selectionArgs, "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC")
        // use closes the cursor afterwards and also accepts a null cursor, which yields no albums.
        cursor.use { item ->
            if (item != null && item.moveToFirst()) {
                do {
                    val filePath = item.getString(item.getColumnIndex(MediaStore.Files.FileColumns.DATA))
                    if (!TextUtils.isEmpty(filePath)) {
                        // Keeps only the parent folder's own name:
                        // "/storage/emulated/0/DCIM/Camera/a.jpg" gives "Camera". A path with no
                        // "/" keeps the whole path as its key.
                        var fileParentPath = filePath.substringBeforeLast("/")
                        val pos = fileParentPath.lastIndexOf("/")
                        if (pos >= 0) {
                            fileParentPath = fileParentPath.substring(pos + 1)
                        }
                        if (pathMap.containsKey(fileParentPath)) {
                            pathMap[fileParentPath]?.add(filePath)
                        } else {
                            val list = ArrayList<String>()
                            list.add(filePath)
                            pathMap[fileParentPath] = list
                        }
                    }
                } while (item.moveToNext())
            }
        }

        // HashMap key order is unspecified, so the rows are sorted with CheckAlbumItem's own
        // ordering, which is final once the last key is added.
        for (key in pathMap.keys) {
            val albumItem = CheckAlbumItem()
            albumItem.name = key

            val pinyin = PinyinUtils.toPinyin(key) ?: ""
            val firstLetter = if (!TextUtils.isEmpty(pinyin)) {
                pinyin.substring(0, 1).uppercase(Locale.ENGLISH)
            } else {
                "#"
            }

            albumItem.firstLetter = firstLetter
            albumItem.pinyin = pinyin
            albumItem.groupId = 4
            albums.add(albumItem)

            // 排序
            albums.sort()
        }
        return albums
    }
}
