/*
 * Drives a feedback screen where the user types a problem description, picks up to 10 media files
 * in a grid and submits them with logs through ReportLogViewModel. LiveData results from that view
 * model update the grid, the count labels and a progress dialog. Media selection opens a picker
 * via ARouter, with paths passed through StashHolder, and returns in onActivityResult, which hands
 * the paths to the view model. The resulting photo list then replaces the adapter data. initViews
 * must run first, because it binds the lateinit views and creates the adapter before calling
 * initViewModelData.
 */
package com.soldelix.appcommon.ui.reportlog

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.soldelix.memory.R
import app.ui.res.dialog.TaskProgressDialog
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.soldelix.bizgroup.storage.PhotoInfo
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.mvx.data.RequestResult
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate
import com.soldelix.tonot.uibase.tools.StashHolder
import com.winom.olog.Log

/**
 * 处理 上传日志、提交反馈视图层的逻辑
 */
class UploadLogFileViewDelegate(context: Context) : AppBaseViewDelegate(context), TextWatcher, BaseQuickAdapter.OnItemChildClickListener {
    private lateinit var tvInputtedCase: TextView
    private lateinit var editProblems: EditText
    private var uploadLogViewModel: ReportLogViewModel? = null
    private lateinit var tvAddedMediasCase: TextView
    private var adapter4ChosenMedias: ChosenMediaInfoAdapter? = null
    private var curInputtedText: String = ""
    /**
     * Used as the grid's add tile; verifyListNeedDefAddItem and checkOutChosenMediaFilePaths
     * recognize it only by its null or blank path.
     */
    private val defShowToAddItem = PhotoInfo()
    private lateinit var tvBtnAction: TextView
    private var showTaskDialog: TaskProgressDialog? = null
    /**
     * Caps both the picker (its "max" extra) and the grid, and is the denominator of the count
     * label, for example "3/10".
     */
    private val theMaxCanChooseMediaCount = 10
    /**
     * Passed to navigation and matched again in onActivityResult.
     */
    private val theReqChooseMediasCode = 166
    /**
     * Set from a string resource in initViews; updateTaskProgress formats it with text such as
     * "40%".
     */
    private var strInUpload: String = ""

    override fun initAppHeaderViews(headerRoot: View?) {
        super.initAppHeaderViews(headerRoot)
        setHeaderTitle(R.string.app_common_title_usercenter_feedback)
        showHeaderRightTextView(R.string.app_common_feedback_optinfo)
        // The literal is a Long because it exceeds Int.MAX_VALUE, so toInt() is needed to get the
        // ARGB colour Int.
        tvHeaderRightOpt?.setTextColor(0xFF333333.toInt())
    }

    override fun provideVLayoutRes(): Int = R.layout.app_common_activity_feedback

    override fun initViewModelData() {
        super.initViewModelData()

        uploadLogViewModel = getViewModel(ReportLogViewModel::class.java)
        // When the result's data differs from the size of its response list (for example 5 and 3),
        // a toast warns the user. The list then replaces the adapter data, the add tile is
        // restored if needed, and the label shows only the response size.
        uploadLogViewModel?.getPhotoListLiveDataOrCreate()?.let { liveData ->
            observeLiveData(liveData) { result: RequestResult<Int, List<PhotoInfo>> ->
                dismissLoadingDialog()
                val resultCode = result.data
                val selectedCount = result.response?.size ?: 0
                if (resultCode != selectedCount) {
                    toastCenter(R.string.app_common_toast_select_media_count_err)
                }
                adapter4ChosenMedias?.setNewData(result.response)
                verifyListNeedDefAddItem()
                updateChosenMediasCountInfo(selectedCount)
            }
        }

        uploadLogViewModel?.getResultLiveDataOrCreate()?.let { liveData ->
            observeLiveDataForever(liveData) { result: RequestResult<String, String> ->
                when (result.data) {
                    "extract_log_files" -> {
                        if (result.message.isNullOrBlank()) {
                            // On success the loading dialog closes only when a response is
                            // present; the success toast shows either way.
                            if (null != result.response) {
                                dismissLoadingDialog()
                            }
                            toastCenter(R.string.app_common_feedback_extract_zip_success)
                        } else {
                            dismissLoadingDialog()
                            toastCenter(R.string.app_common_feedback_extract_zip_failed)
                        }
                    }
                    "update_progress" -> {
                        handleUploadTaskResult(result)
                    }
                }
            }
        }
    }

    override fun initViews(isOnCreate: Boolean, intent: Intent?, savedInstanceState: Bundle?) {
        initAppHeaderView()
        tvInputtedCase = view(R.id.tvInputtedCase) as TextView
        editProblems = view(R.id.editProblems) as EditText
        editProblems.addTextChangedListener(this)

        tvAddedMediasCase = view(R.id.tvAddedMediasCase) as TextView
        // Shows "0/10" before anything is chosen.
        updateChosenMediasCountInfo(0)

        (view(R.id.recyclerMedias) as RecyclerView).apply {
            // Five columns, so a full set of 10 items fills two rows.
            layoutManager = GridLayoutManager(mContext, 5)
            adapter4ChosenMedias = ChosenMediaInfoAdapter().apply {
                setOnItemChildClickListener(this@UploadLogFileViewDelegate)
                // The grid starts with only the add tile.
                addData(defShowToAddItem)
            }
            adapter = adapter4ChosenMedias
        }

        tvBtnAction = bindViewOnClickListener(R.id.tvBtnAction) as TextView
        // Stays disabled until effectBtnState sees non-blank text.
        tvBtnAction.isEnabled = false
        bindViewOnClickListener<TextView>(R.id.tvShareLoading)

        // Runs after the adapter exists, because the photo-list observer writes into
        // adapter4ChosenMedias.
        initViewModelData()

        strInUpload = getString(R.string.app_common_feedback_extract_zip_task_title)
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        val viewId = v?.id ?: return
        when (viewId) {
            R.id.tvBtnAction -> {
                // The dialog is created once and reused; progress is reset to 0 before each upload
                // starts.
                initShowTaskDialog()
                showTaskDialog?.show()
                updateTaskProgress(0)
                // Only non-blank paths are collected, so the add tile is never sent; filterNotNull
                // only narrows the type.
                val checkedMedias = checkOutChosenMediaFilePaths()
                uploadLogViewModel?.uploadLogsAndMediaFiles(curInputtedText, checkedMedias?.filterNotNull())
            }
            R.id.tvShareLoading -> {
                // When shareLogs returns false, a loading dialog shows until the extract_log_files
                // result dismisses it.
                if (uploadLogViewModel?.shareLogs() == false) {
                    showLoadingDialog()
                }
            }
            else -> {
                //nothing to do
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        //nothing to do
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        //nothing to do
    }

    override fun afterTextChanged(s: Editable?) {
        if (null == s) {
            return
        }
        // The stored text is trimmed, so the counter counts trimmed length: "  ab " shows 2/500.
        curInputtedText = s.toString().trim()
        effectBtnState()
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
        val viewId = view?.id ?: return
        when (viewId) {
            R.id.iv_item_close -> {
                adapter4ChosenMedias?.remove(position)
                // Removes the item, then shows the count of items with a media path; with no
                // adapter it shows 0.
                updateChosenMediasCountInfo(checkOutChosenMediaFilePaths()?.size ?: 0)
                // The add tile comes back only if none remains and fewer than 10 items are left.
                verifyListNeedDefAddItem()
                return
            }
            R.id.iv_item_media_img -> {
                // The current paths are stashed before navigation; onActivityResult reads the
                // stash back with takeItems.
                StashHolder.stashItems(checkOutChosenMediaFilePaths())
                ARouter.getInstance()
                        .build("/biz/chooseMedias")
                        .withInt("max", theMaxCanChooseMediaCount)
                        .withInt("to", 2)
                        .withBoolean("media", true)
                        .navigation(peekContextAsActivity(), theReqChooseMediasCode)
                return
            }
            else -> {
                //nothing to do
            }
        }
    }

    override fun onConsumeBackPressed(): Boolean {
        hintExitWithoutUpload()
        // Always consumes the back press, so the screen closes only through the dialog's positive
        // button or a finished upload.
        return true
    }

    private fun hintExitWithoutUpload() {
        val dialogBuilder = ConfirmDialog.Builder(mContext)
        dialogBuilder.setTitle(R.string.app_common_feedback_tip_exit_without_upload)
        dialogBuilder.setPositiveButton(R.string.app_common_feedback_exit_direct) { dialog, _ ->
            dialog.dismiss()
            peekContextAsActivity()?.finish()
        }
        dialogBuilder.setNegativeButton(R.string.app_common_clear_cache_cancel, DismissOnClickListener)
        dialogBuilder.setCloseIcon(true)
        dialogBuilder.create().show()
    }

    /**
     * Scans for an item with a blank path and appends the add tile only when there is none and
     * dataCount is below 10. For example, 9 chosen items get the tile as the tenth cell, while 10
     * get none.
     */
    private fun verifyListNeedDefAddItem() {
        val itemAdapter = adapter4ChosenMedias ?: return
        val selectedCount = itemAdapter.dataCount
        val lstAdapterData = itemAdapter.data
        var addToShowItem: PhotoInfo? = null
        for (item in lstAdapterData) {
            val photoInfo = item as PhotoInfo
            val filePath = photoInfo.path
            if (filePath.isNullOrBlank()) {
                addToShowItem = photoInfo
                break
            }
        }
        if (null == addToShowItem && selectedCount < theMaxCanChooseMediaCount) {
            itemAdapter.addData(defShowToAddItem)
        }
    }

    /**
     * Returns null only before the adapter is created; otherwise it returns the non-blank paths in
     * grid order.
     */
    private fun checkOutChosenMediaFilePaths(): List<String?>? {
        return adapter4ChosenMedias?.run {
            data.filter {
                val path = (it as PhotoInfo).path
                !path.isNullOrBlank()
            }.map { (it as PhotoInfo).path }
        }
    }

    /**
     * A stateless listener shared by every dialog built here.
     */
    private object DismissOnClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    private fun updateChosenMediasCountInfo(selectedCount: Int) {
        tvAddedMediasCase.text = "$selectedCount/${theMaxCanChooseMediaCount}"
    }

    private fun effectBtnState() {
        // Text that is only spaces trims to empty, so the button stays disabled. The 500 in the
        // counter is display text and is not enforced here.
        tvBtnAction.isEnabled = !curInputtedText.isBlank()
        tvInputtedCase.text = "${curInputtedText.length}/500"
    }

    override fun onActivityResult(reqCode: Int, rspCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, rspCode, data)
        // Returns with a null intent are ignored; rspCode is not checked.
        if (reqCode == theReqChooseMediasCode && data != null) {
            val stashedItems = StashHolder.takeItems<String>()
            if (stashedItems.isNullOrEmpty()) {
                // An empty stash clears the grid, resets the label and restores the add tile;
                // otherwise a loading dialog waits for the photo-list observer.
                adapter4ChosenMedias?.setNewData(null)
                updateChosenMediasCountInfo(0)
                verifyListNeedDefAddItem()
            } else {
                showLoadingDialog()
                uploadLogViewModel?.selectMediaFiles(stashedItems)
            }
        }
    }

    private fun initShowTaskDialog() {
        if (null == showTaskDialog) {
            showTaskDialog = TaskProgressDialog(mContext)
            // Not cancelable, so it closes only through handleUploadTaskResult.
            showTaskDialog?.setCancelable(false)
        }
    }

    private fun updateTaskProgress(progress: Int) {
        showTaskDialog?.run {
            setTaskProgress(progress)
            // The progress is inserted as text with a percent sign, for example 40 becomes "40%".
            val taskTip = String.format(strInUpload, "$progress%")
            setTaskTitle(taskTip)
        }
    }

    private fun handleUploadTaskResult(result: RequestResult<String, String>) {
        // An error message closes the dialog and shows a failure toast. An Int tag is still
        // applied as progress, and only 100 shows success and finishes the activity.
        val errorMsg = result.message
        Log.debug(Companion.TAG, "--> handleUploadTaskResult() errorMsg = $errorMsg")
        if (!errorMsg.isNullOrBlank()) {
            showTaskDialog?.dismiss()
            toastCenter(R.string.app_common_feedback_upload_failed)
        }
        (result.tag as? Int)?.run {
            updateTaskProgress(this)
            if (this == 100) {
                showTaskDialog?.dismiss()
                toastCenter(R.string.app_common_feedback_upload_success)
                peekContextAsActivity()?.finish()
            }
        }
    }

    companion object {
        /**
         * Used as the tag for Log.debug in handleUploadTaskResult.
         */
        private const val TAG = "UploadLogViewModel"
    }
}
