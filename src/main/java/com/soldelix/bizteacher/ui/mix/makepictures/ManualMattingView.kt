/*
 * Lets the user edit the current gallery photo from PictureMaker. Crop, flip, rotate and reset
 * happen in a CropImageView, and brightness and saturation are set with two seek bars on the
 * second panel of a ViewSwitcher. Opening the colour panel takes the cropped bitmap as the source.
 * Each seek bar move runs that source through a ResourceUtils accessor, and the result comes back
 * in onBitmapAcceseResult to replace the preview. hasBitmapChanged records edits; only when it is
 * set does confirming request the cropped image, whose completion checks write permission, stores
 * the colour factors on the item and hands the bitmap to PictureMaker before the activity
 * finishes.
 */
package com.soldelix.bizteacher.ui.mix.makepictures

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.constraintlayout.helper.widget.Layer
import app.util.AppProperties
import app.resource.IdRes
import app.resource.ResourceIds
import app.resource.StringIds
import com.soldelix.bizteacher.ui.gallery.item.ExtraData
import com.soldelix.bizteacher.ui.gallery.item.GalleryPhotoItem
import com.soldelix.tonot.common.utils.BitmapUtil
import com.soldelix.tonot.common.utils.ResourceUtils
import com.soldelix.tonot.common.utils.executeBlockOnUiThread
import com.soldelix.tonot.uibase.dialog.ConfirmDialog
import com.soldelix.tonot.uibase.mvx.v.AppBaseViewDelegate
import com.soldelix.tonot.uibase.widget.crop.CropImageView
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation
import com.networkbench.agent.impl.instrumentation.NBSInstrumented
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import java.io.File

@NBSInstrumented
class ManualMattingView(context: Context) : AppBaseViewDelegate(context), CropImageView.OnSetCropWindowChangeListener,
                                            SeekBar.OnSeekBarChangeListener, ResourceUtils.BitmapAccessListener {

    companion object {
        /**
         * Both seek bars run from 0 to 200, and the midpoint 100 stands for the unmodified image.
         * The value labels show progress minus 100, so progress 150 reads as 50.
         */
        const val ADJ_MAX_VALUE = 200

        const val ADJ_MIDDLE_VALUE = ADJ_MAX_VALUE / 2

        /**
         * These are the child indexes of viewSwitcher. switchToTargetPannel moves between them
         * with showPrevious and showNext, so the crop panel must be the first child and the colour
         * panel the second.
         */
        const val INDEX_OF_PANNEL_CROP = 0

        const val INDEX_OF_PANNEL_ADJ = 1
    }

    private lateinit var cropImageView: CropImageView

    private lateinit var layerOrigin: Layer

    private lateinit var layerFlip: Layer

    private lateinit var layerRotate: Layer

    private var imagePath: String? = null

    private lateinit var viewSwitcher: ViewSwitcher

    private lateinit var tvCropPannel: TextView

    private lateinit var tvAdjColorPannel: TextView

    private lateinit var tvBtnCancel: TextView

    private lateinit var tvBtnConfirm: TextView

    private lateinit var tvOptBrightness: TextView

    private lateinit var tvOptSaturability: TextView

    private lateinit var seekBarAdjSaturation: SeekBar

    private lateinit var seekBarAdjBrightness: SeekBar

    private lateinit var tvValueOfBrightness: TextView

    private lateinit var tvValueOfSaturation: TextView

    /**
     * This is set by any crop-window change, flip, rotation or effect result. onConfirm produces
     * output only when it is true, and onOriginImage clears it only if no colour adjustment was
     * made.
     */
    private var hasBitmapChanged = false

    /**
     * These are the factors computed from the seek bars, where 1.0 means unchanged. saveCropResult
     * writes each one to the item only when its isAdjusted flag is set.
     */
    private var curBrightnessResult = 1.0

    private var curSaturationResult = 1.0

    private var isAdjustedBrightness = false

    private var isAdjustedSaturation = false

    private var curToAdjImgItem: GalleryPhotoItem? = null

    /**
     * This is null for a plain confirm and true or false once the copy-colour dialog is answered.
     * It is passed unchanged to PictureMaker.mattingManually.
     */
    private var isCopyColorToAllOrNot: Boolean? = null

    private var mBitmapAccessor: ResourceUtils? = null

    /**
     * This is the base bitmap for colour effects, taken in checkOutSrcBitmap and passed to every
     * applyEffectAsync call. Each seek bar move therefore starts from the same unadjusted image,
     * not from the previous result.
     */
    @Volatile
    private var curSrcBitmap: Bitmap? = null

    private lateinit var tvBtnCopyColor: TextView


    /**
     * The accessor is released and the source bitmap recycled after the base class finishes. The
     * field is then nulled so later reads see null instead of a recycled bitmap.
     */
    override fun finish() {
        super.finish()
        mBitmapAccessor?.release()
        curSrcBitmap?.recycle()
        curSrcBitmap = null
    }

    override fun provideVLayoutRes(): Int = ResourceIds.layout_manual_matting

    override fun initViews(onCreate: Boolean, intent: Intent?, savedInstanceState: Bundle?) {
        reqHostActivityFullScreenOrNot(true)
        // The item is read before any view is bound. When it is null the method returns early, so
        // the lateinit view fields stay uninitialised while the host is asked to finish.
        curToAdjImgItem = PictureMaker.instance.getCurrentItem()

        if (null == curToAdjImgItem) {
            toastCenter(StringIds.no_image_to_adjust)
            reqHostFinish()
            return
        }

        tvBtnCancel = bindViewOnClickListener(IdRes.tv_btn_cancel)
        tvBtnConfirm = bindViewOnClickListener(IdRes.tv_btn_confirm)
        tvBtnCopyColor = bindViewOnClickListener(IdRes.tv_btn_copy_color)
        // The copy-colour button stays hidden until onBitmapAcceseResult delivers the first
        // adjusted bitmap.
        tvBtnCopyColor.visibility = View.INVISIBLE

        cropImageView = view<CropImageView>(IdRes.crop_image_view).apply {
            setOnCropWindowChangedListener(this@ManualMattingView)
            // This listener runs when getCroppedImageAsync, started from onConfirm, completes, and
            // it begins the save path.
            setOnCropImageCompleteListener { _, result ->
                com.winom.olog.Log.info(TAG, "save result: $result")
                willSaveCropResult(result)
            }
        }

        layerOrigin = view<Layer>(IdRes.layer_origin).apply { setOnClickListener(this@ManualMattingView) }
        layerFlip = view<Layer>(IdRes.layer_flip).apply { setOnClickListener(this@ManualMattingView) }
        layerRotate = view<Layer>(IdRes.layer_rotate).apply { setOnClickListener(this@ManualMattingView) }

        imagePath = curToAdjImgItem?.displayName

        viewSwitcher = view<ViewSwitcher>(IdRes.view_switcher)
        tvCropPannel = bindViewOnClickListener<TextView>(IdRes.tv_crop_pannel).apply { isSelected = true }
        tvAdjColorPannel = bindViewOnClickListener(IdRes.tv_adj_color_pannel)

        seekBarAdjBrightness = view<SeekBar>(IdRes.seek_bar_adj_brightness).apply { max = ADJ_MAX_VALUE }
        seekBarAdjSaturation = view<SeekBar>(IdRes.seek_bar_adj_saturation).apply { max = ADJ_MAX_VALUE }
        tvValueOfBrightness = view<TextView>(IdRes.tv_value_of_brightness)
        tvValueOfSaturation = view<TextView>(IdRes.tv_value_of_saturation)
        // Progress is reset before the listeners are attached. SeekBar reports programmatic
        // changes to its listener too, and onProgressChanged ignores fromUser, so resetting
        // afterwards would mark both adjustments as made.
        resetAdjPannel()
        seekBarAdjSaturation.setOnSeekBarChangeListener(this)
        seekBarAdjBrightness.setOnSeekBarChangeListener(this)

        tvOptBrightness = bindViewOnClickListener(IdRes.tv_opt_brightness)
        tvOptSaturability = bindViewOnClickListener(IdRes.tv_opt_saturability)

        onOptSelected(tvOptBrightness)

        // initConfigMattingInfos dismisses this dialog right after the asynchronous image load
        // starts, not when the load completes.
        showLoadingDialog()
        initConfigMattingInfos()
    }

    override fun onCropWindowChanged() {
        // 有展示区域的改变则大概率图片有变化
        hasBitmapChanged = true
    }


    override fun onClick(v: View?) {
        NBSActionInstrumentation.onClickEventEnter(v, this)
        super.onClick(v)
        val vid = v?.id
        when (vid) {
            IdRes.confirm, IdRes.tv_btn_confirm -> {
                // This clears any earlier dialog choice, so a direct confirm passes null as the
                // copy-colour option.
                isCopyColorToAllOrNot = null
                onConfirm()
            }

            IdRes.layer_origin     -> onOriginImage()
            IdRes.layer_flip     -> onFlipImage()
            IdRes.layer_rotate     -> onRotateImage()
            IdRes.tv_crop_pannel     -> switchToTargetPannel(INDEX_OF_PANNEL_CROP)
            IdRes.tv_adj_color_pannel     -> switchToTargetPannel(INDEX_OF_PANNEL_ADJ)

            IdRes.tv_opt_brightness     -> onOptSelected(tvOptBrightness)
            IdRes.tv_opt_saturability     -> onOptSelected(tvOptSaturability)

            IdRes.tv_btn_cancel     -> reqHostFinish()
            IdRes.tv_btn_copy_color     -> showHintHowtoCopyColorDialog()
        }
        NBSActionInstrumentation.onClickEventExit()
    }

    // 两个优化项之间的切换
    private fun onOptSelected(view: View) = when (view) {
        tvOptBrightness    -> {
            tvOptBrightness.isSelected = true
            tvOptSaturability.isSelected = false
            seekBarAdjBrightness.visibility = View.VISIBLE
            seekBarAdjSaturation.visibility = View.INVISIBLE
            tvValueOfBrightness.visibility = View.VISIBLE
            tvValueOfSaturation.visibility = View.INVISIBLE
        }
        tvOptSaturability  -> {
            tvOptBrightness.isSelected = false
            tvOptSaturability.isSelected = true
            seekBarAdjBrightness.visibility = View.INVISIBLE
            seekBarAdjSaturation.visibility = View.VISIBLE
            tvValueOfBrightness.visibility = View.INVISIBLE
            tvValueOfSaturation.visibility = View.VISIBLE
        }

        else               -> {
            // do nothing
        }
    }

    // 调节项中各组件数值归位
    private fun resetAdjPannel() {
        // Progress 100 maps to a factor of 1.0 for both bars in onProgressChanged, which matches
        // the factors and the "0" labels set here.
        seekBarAdjBrightness.progress = ADJ_MIDDLE_VALUE
        seekBarAdjSaturation.progress = ADJ_MIDDLE_VALUE
        curSaturationResult = 1.0
        curBrightnessResult = 1.0
        tvValueOfBrightness.text = "0"
        tvValueOfSaturation.text = "0"
    }

    // 按指定的亮度/饱和度处理图片并回显至cropImageView
    private fun restoreBrightAndSaturation(localAbsFilePath: String, brightness: Double?, saturation: Double?): Boolean {
        // A fresh accessor is built and kept as mBitmapAccessor, then the file is decoded and the
        // effect applied synchronously. The decoded input is recycled only once a result exists.
        // The method returns false when both factors are null or when decoding or the effect
        // yields null, and in that case the view is left unchanged.
        if (brightness == null && saturation == null) {
            return false
        }

        val accessor = ResourceUtils().apply { mBitmapAccessor = this }

        brightness?.let { accessor.setBrightness(it.toFloat()) }
        saturation?.let { accessor.setSaturation(it.toFloat()) }

        val filteredBitmap = BitmapUtil.decodeFileSafe(localAbsFilePath, null)

        filteredBitmap?.let {
            val resultBitmap = accessor.applyEffect(it, false)

            resultBitmap?.let {
                filteredBitmap.recycle()

                cropImageView.setImageBitmap(it)

                brightness?.let {
                    this.seekBarAdjBrightness.progress = 1
                    this.tvValueOfBrightness.text = ""
                }

                saturation?.let {
                    this.tvValueOfSaturation.text = ""
                    this.seekBarAdjSaturation.progress = 1
                }

                return true
            }
        }

        return false
    }


    private fun switchToTargetPannel(index: Int) {
        // The method returns early when the requested panel is already shown, because showNext and
        // showPrevious step relative to the current child.
        val curChild = viewSwitcher.displayedChild
        if (index == curChild) return

        when (index) {
            INDEX_OF_PANNEL_CROP -> {
                cropImageView.isShowCropOverlay = true
                viewSwitcher.showPrevious()
                tvCropPannel.isSelected = true
                tvAdjColorPannel.isSelected = false
            }

            INDEX_OF_PANNEL_ADJ  -> {
                // Entering the colour panel hides the crop overlay and freezes the current crop as
                // the effect source. The accessor gets this listener only when it is created here,
                // and it is reused on later visits.
                viewSwitcher.showNext()
                tvCropPannel.isSelected = false
                tvAdjColorPannel.isSelected = true
                cropImageView.isShowCropOverlay = false
                checkOutSrcBitmap()
                if (mBitmapAccessor == null) {
                    mBitmapAccessor = ResourceUtils()
                    mBitmapAccessor!!.setBitmapAccessListener(this)
                }
            }
            else                 -> {
            }
        }
    }

    private fun checkOutSrcBitmap() {
        // The view's current crop is used, or the file at imagePath is decoded when no cropped
        // image is available. A non-null crop is put back into the view so that the preview and
        // the later effects work on the same pixels.
        val croppedImage = cropImageView.croppedImage
        curSrcBitmap = croppedImage ?: NBSBitmapFactoryInstrumentation.decodeFile(this.imagePath)
        croppedImage?.let {
            cropImageView.setImageBitmap(it)
        }
    }



    private fun initConfigMattingInfos() {
        setCurShowImgPath()
        dismissLoadingDialog()
        // This attaches the listener only if an accessor already exists; otherwise
        // switchToTargetPannel attaches it when it creates one.
        mBitmapAccessor?.setBitmapAccessListener(this)
    }

    private fun setCurShowImgPath() {
        // imagePath holds the item's displayName and is used here as a file path. A null or blank
        // value leaves the view empty.
        if (!this.imagePath.isNullOrBlank()) {
            cropImageView.setImageUriAsync(Uri.fromFile(File(this.imagePath)))
        }
    }

    // 点击 复制调色 项弹出的提示弹框
    private fun showHintHowtoCopyColorDialog() {
        // The positive button carries the "no" label and the negative button the "yes" label. Each
        // stores its answer in isCopyColorToAllOrNot and then confirms, so the choice reaches
        // mattingManually.
        ConfirmDialog.Builder(mContext).apply {
            setTitle(StringIds.copy_color_title)
            setMessage(StringIds.copy_color_message)
            setPositiveButton(StringIds.dialog_no, DialogInterface.OnClickListener { di, _ ->
                run {
                    // 选择 否
                    isCopyColorToAllOrNot = false
                    onConfirm()
                    di.dismiss()
                }
            })
            setNegativeButton(StringIds.dialog_yes, DialogInterface.OnClickListener { di, _ ->
                run {
                    // 选择 是
                    isCopyColorToAllOrNot = true
                    onConfirm()
                    di.dismiss()
                }
            })
            setCloseIcon(true)
        }.create().show()
    }

    private fun onOriginImage() {
        com.winom.olog.Log.info(TAG, "onOriginImage")
        // Resetting the crop rectangle leaves colour effects in the preview, so the changed flag
        // is kept when either adjustment was made.
        cropImageView.resetCropRect();
        // 如果有调色 那么hasBitmapChanged为true
        if (!isAdjustedBrightness && !isAdjustedSaturation) hasBitmapChanged = false
    }

    private fun onFlipImage() {
        com.winom.olog.Log.info(TAG, "onFlipImage")
        cropImageView.flipImageHorizontally();
        hasBitmapChanged = true
    }

    private fun onRotateImage() {
        com.winom.olog.Log.info(TAG, "onRotateImage")
        cropImageView.rotateImage(-90)
        hasBitmapChanged = true
    }

    private fun onConfirm() {
        // With no edits the user only sees a toast and nothing is saved. With edits, the result
        // arrives through the crop-complete listener set in initViews.
        if (hasBitmapChanged) {
            cropImageView.getCroppedImageAsync()
        } else {
            toastCenter(StringIds.image_not_changed)
        }
    }

    /**
     * src is rounded to toFix decimal places with Math.rint, which rounds halves to even. For
     * example, toFixed(0.26, 1) is rint(2.6)/10 = 0.3, and toFixed(0.25, 1) is rint(2.5)/10 = 0.2.
     */
    private fun toFixed(src: Double, toFix: Int): Double {
        val multiple = Math.pow(10.0, toFix.toDouble())
        return if (0 == toFix) Math.rint(src) else Math.rint(src * multiple) / multiple
    }

    // 最终结果保存，申请文件写权限
    private fun willSaveCropResult(result: CropImageView.CropResult?) {
        // A null result, or a result without a bitmap, is dropped silently. Saving happens at once
        // when write permission is held, and otherwise after it is granted. On denial a dialog
        // offers the settings screen, started with request code 100, and nothing is saved.
        result?.let {
            if (it.bitmap != null) {
                val aContext = AppProperties.getInstance().context
                if (!AndPermission.hasPermissions(aContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AndPermission.with(mContext)
                            .runtime()
                            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .onGranted(object : Action<List<String>> {
                                override fun onAction(permissions: List<String>) {
                                    saveCropResult(it)
                                }
                            })
                            .onDenied { permissions ->
                                AlertDialog.Builder(mContext).apply {
                                    setTitle(StringIds.storage_permission_denied)

                                    setNegativeButton(StringIds.cancel) { dialog, _ -> dialog.dismiss() }
                                    setPositiveButton(StringIds.go_to_settings) { dialog, which ->
                                        AndPermission.with(mContext)
                                                .runtime()
                                                .setting()
                                                .start(100)
                                        dialog.dismiss()
                                    }
                                    show()
                                }
                            }
                            .start()
                } else {
                    saveCropResult(it)
                }
            }
        }
    }

    private fun saveCropResult(result: CropImageView.CropResult) {

        // A new ExtraData replaces the old one. latitude takes the brightness factor and longitude
        // the saturation factor when they were adjusted in this session; otherwise the earlier
        // values are carried over. enabled is set to true.
        curToAdjImgItem?.run {
            val extraData = this.extraData
            this.extraData = ExtraData().apply {
                this.latitude = if (isAdjustedBrightness) curBrightnessResult else extraData?.latitude
                this.longitude = if (isAdjustedSaturation) curSaturationResult else extraData?.longitude
                enabled = true
            }
        }

        // curToAdjImgItem cannot be null here, because initViews returns before binding any view
        // when it is null. The callback recycles the crop bitmap and finishes the activity with
        // RESULT_OK through executeBlockOnUiThread.
        PictureMaker.instance.mattingManually(curToAdjImgItem!!, result.bitmap, isCopyColorToAllOrNot) {
            result.recycleBitmap();
            executeBlockOnUiThread {
                peekContextAsActivity()?.run {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

        when (seekBar) {
            // Below 100 the brightness factor is 0.5 plus half the scaled progress, so progress 40
            // gives 0.5 + toFixed(0.2, 1) = 0.7 and progress 0 gives 0.5. From 100 up it is
            // progress/100, so 150 gives 1.5 and 200 gives 2.0.
            this.seekBarAdjBrightness -> {
                // 100 为确定点，即原图的亮度
                curBrightnessResult = if (progress < ADJ_MIDDLE_VALUE) {
                    (0.5 + toFixed(1.0 * progress / 2.0 / ADJ_MIDDLE_VALUE, 1))
                } else
                    toFixed(1.0 * progress / ADJ_MIDDLE_VALUE, 1)

                com.winom.olog.Log.debug("info", "--> onStopTrackingTouch() curBrightnessResult = " + curBrightnessResult + ",progress = " + progress)
                // 在0到100已经设定了下限为0.5

                tvValueOfBrightness.text = (progress - ADJ_MIDDLE_VALUE).toString()
                // The new factor is stored on the accessor, which keeps the other factor from
                // earlier moves, and the effect is rerun on curSrcBitmap. Before the colour panel
                // is first opened the accessor is null and nothing runs, but the adjusted flag is
                // still set.
                mBitmapAccessor?.setBrightness(curBrightnessResult.toFloat())

                // 开启调色任务
                mBitmapAccessor?.applyEffectAsync(curSrcBitmap)

                isAdjustedBrightness = true
            }
            this.seekBarAdjSaturation -> {
                // 1 为确定点，即原图的饱和度
                curSaturationResult = toFixed(2.0 * progress / ADJ_MAX_VALUE, 1)
                tvValueOfSaturation.text = (progress - ADJ_MIDDLE_VALUE).toString()

                mBitmapAccessor?.setSaturation(curSaturationResult.toFloat())

                // 开启调色任务
                mBitmapAccessor?.applyEffectAsync(curSrcBitmap)

                isAdjustedSaturation = true
            }
            else                      -> {
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    /**
     * Each finished effect replaces the preview, marks the image as changed and shows the
     * copy-colour button. The view work goes through executeBlockOnUiThread, and a null result is
     * ignored.
     */
    override fun onBitmapAcceseResult(orgInputBitmap: Bitmap?, effectedResultBitmap: Bitmap?) {
        com.winom.olog.Log.debug(TAG, "--> onBitmapAcceseResult() effectedResultBitmap = $effectedResultBitmap ")
        effectedResultBitmap?.let {
            executeBlockOnUiThread {
                cropImageView.setImageBitmap(it)
                hasBitmapChanged = true
                tvBtnCopyColor.visibility = View.VISIBLE
            }
        }
    }


}
