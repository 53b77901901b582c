/*
 * Loads a list of effect templates on a background coroutine and publishes it through effectData,
 * where null signals a failed load.
 */
package com.soldelix.bizteacher.ui.mix.makepictures.template

import androidx.lifecycle.MutableLiveData
import app.fentevia.GroupDataManager
import com.soldelix.bizgroup.model.PosterFrameItem
import com.soldelix.bizgroup.storage.StorageManager
import com.soldelix.tonot.common.core.DataCenter
import com.soldelix.tonot.common.network.RetrofitClient
import com.soldelix.tonot.common.network.TimelineService
import com.soldelix.tonot.uibase.mvx.presenter.BasePresenter2
import com.winom.olog.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ArtTemplateViewModel : BasePresenter2() {
    private val logTag = "ArtTemplateViewModel"
    val effectData = MutableLiveData<List<PosterFrameItem>?>()
    /**
     * Created lazily on the Default dispatcher; after cancelLoading cancels this scope, later
     * loadEffectData calls launch nothing, because a cancelled scope stays cancelled.
     */
    private val scope2 by lazy { CoroutineScope(Dispatchers.Default) }
    private val timelineService = RetrofitClient.instance().createApiService(TimelineService::class.java)
    private val localItemList = arrayListOf<Any>()

    private val photoDao = StorageManager.getInstance().photoDao
    private val featureHelper = GroupDataManager.getInstance().featureHelper
    private val loginStorage = DataCenter.getAccountStorage()
    private val faceDao = StorageManager.getInstance().faceDao

    fun cancelLoading() {
        scope2.cancel()
    }

    fun loadEffectData(templateType: ArtTemplateView.TemplateType) {
        scope2.launch {
            try {
                // TYPE_FRAME requests type 6, and every other template type requests 7.
                val requestType = if(templateType == ArtTemplateView.TemplateType.TYPE_FRAME){
                    6
                }else{
                    7
                }
                val result = ArtTemplateViewManager.getEffectItems(requestType)
                Log.info(logTag, "loadEffectData, requestType: $requestType, result: $result")
                // postValue is used because this runs off the main thread.
                effectData.postValue(result)
            } catch (e: Exception) {
                Log.exception(logTag, "loadEffectData", e)
                // Posting null on any exception lets observers tell a failed load apart from an
                // empty result.
                effectData.postValue(null)
            }
        }
    }

}
