/*
 * Backs the batch-add screen: it loads a class title and members from local storage, turns a photo
 * into candidate names, and submits new names to the server. Loading and recognition run on
 * ThreadManager workers and block on their storage and network calls; results mostly return to the
 * view through postIfViewAlive. Recognition has two stages: one signed OCR request for the image,
 * then signed lexical-analysis requests over the text in chunks, whose named-entity tokens become
 * candidate names. Submission is an Rx call guarded by the submitting flag; success saves the
 * members and reloads the class, and error code 10028 reloads members so the view can mark
 * duplicates.
 */
package com.soldelix.bizteacher.ui.batchaddstudent;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.soldelix.bizteacher.model.BatchNameItem;
import com.soldelix.libphoto.PhotoPicker;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.IManageService;
import com.soldelix.tonot.common.network.IThirdService;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.soldelix.tonot.uibase.tools.PinyinUtils;

import org.greenrobot.eventbus.EventBus;

import app.core.common.base.event.ChildrenAddedEvent;
import app.download.EntityBiz;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatchAddStudentPresenter extends BasePresenter<BatchAddStudentView> {

    /**
     * Set by loadClassData and used by every later load and submit; the activity also reads it for
     * the class dialog.
     */
    public String classId;
    /**
     * Set only when the class entity is found locally, so it can still hold an earlier class's
     * name.
     */
    public String className;

    // 防止重复提交
    private boolean submitting = false;

    private EntityDao userEntityStore;
    private EntityRelationDao relationStore;

    private IManageService manageService;
    private IThirdService thirdService;

    /**
     * The stores come from the account storage current at construction time.
     */
    public BatchAddStudentPresenter(BatchAddStudentView view) {
        super(view);
        userEntityStore = DataCenter.getAccountStorage().getEntityDao();
        relationStore = DataCenter.getAccountStorage().getEntityRelationDao();
        manageService = RetrofitClient.instance().createApiService(IManageService.class);
        thirdService = RetrofitClient.instance().createApiService(IThirdService.class);
    }

    /**
     * Gson targets for the OCR reply path Response.TextDetections[].DetectedText.
     */
    private class OcrTextBlock {
        @SerializedName("DetectedText")
        public String detectedText;
    }

    private class OcrResult {
        @SerializedName("TextDetections")
        List<OcrTextBlock> textDetections;
    }

    private class OcrResponse {
        @SerializedName("Response")
        OcrResult response;
    }

    /**
     * Gson targets for the lexical-analysis reply path Response.NerTokens[].Word.
     */
    private class NlpWord {
        @SerializedName("Word")
        public String word;
    }

    private class NlpNerResult {
        @SerializedName("NerTokens")
        public List<NlpWord> nerTokens;
    }

    private class NlpResponse {
        @SerializedName("Response")
        NlpNerResult response;
    }

    /**
     * Appends the named-entity tokens for one text chunk to nerWords; failures are logged and add
     * nothing, so later chunks still run.
     */
    private void requestNlpWords(String buffer, List<String> nerWords) {
        Map<String, String> data = new HashMap<>(1);
        data.put("Text", buffer);
        IThirdService.TencentSignRequest signRequest = new IThirdService.TencentSignRequest(
                "nlp.tencentcloudapi.com", "nlp", "TC3-HMAC-SHA256", data);
        // Fetched synchronously and outside the try, so a signing failure escapes through
        // recognizeText to onOcrError.
        IThirdService.TencentSignResponse signResponse = thirdService.getSign(signRequest).blockingFirst();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization", signResponse.getData().getAuthorization());
        builder.addHeader("Content-Type", "application/json; charset=utf-8");
        builder.addHeader("X-TC-Action", "LexicalAnalysis");
        builder.addHeader("X-TC-Region", "ap-guangzhou");
        builder.addHeader("X-TC-Version", "2019-04-08");
        builder.addHeader("X-TC-Timestamp", signResponse.getData().getTimeStamp());

        // The same map given to the signer is serialized as the body.
        String json = GsonUtils.getGson().toJson(data);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        builder.post(body);
        builder.url(app.config.ApiUrls.TENCENT_NLP_URL);
        Request request = builder.build();
        try {
            Response response = RetrofitClient.instance().getPureClient().newCall(request).execute();
            if (response.isSuccessful()) {
                // A reply without a Response object throws here and is only logged, like an I/O
                // error.
                NlpResponse nlpResponse = GsonUtils.getGson().fromJson(response.body().string(), NlpResponse.class);
                List<NlpWord> words = CollectionUtils.nullToEmptyList(nlpResponse.response.nerTokens);
                for (NlpWord word: words) {
                    nerWords.add(word.word);
                }
            }
            else {
                response.close();
            }
        } catch (Exception ex) {
            com.winom.olog.Log.exception("BatchAddStudentPresenter", "NLP Request error", ex);
        }
    }

    private void notifyImageFailed() {
        postIfViewAlive(() -> getView().handleImageFail());
    }

    private void recognizeText(Uri uri) {
        // Without a local file path the request is never sent.
        if (PhotoPicker.getInstance().getFilePath(uri) == null) {
            notifyImageFailed();
            return;
        }

        String base64 = MediaUtils.encodeImageBase64(uri);
        Map<String, String> data = new HashMap<>(1);
        data.put("ImageBase64", base64);
        IThirdService.TencentSignRequest signRequest = new IThirdService.TencentSignRequest(
                "ocr.tencentcloudapi.com", "ocr", "TC3-HMAC-SHA256", data);
        IThirdService.TencentSignResponse signResponse = thirdService.getSign(signRequest).blockingFirst();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization", signResponse.getData().getAuthorization());
        builder.addHeader("Content-Type", "application/json; charset=utf-8");
        builder.addHeader("X-TC-Action", "GeneralBasicOCR");
        builder.addHeader("X-TC-Region", "ap-guangzhou");
        builder.addHeader("X-TC-Version", "2018-11-19");
        builder.addHeader("Host", "ocr.tencentcloudapi.com");
        builder.addHeader("X-TC-Timestamp", signResponse.getData().getTimeStamp());

        String json = GsonUtils.getGson().toJson(data);
         RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        builder.post(body);
        builder.url(app.config.ApiUrls.TENCENT_OCR_URL);
        Request request = builder.build();
        List<String> result = new ArrayList<>();
        try {
            Response response = RetrofitClient.instance().getPureClient().newCall(request).execute();
            if (response.isSuccessful()) {
                OcrResponse ocrResponse = GsonUtils.getGson().fromJson(response.body().string(), OcrResponse.class);
                List<OcrTextBlock> blocks = CollectionUtils.nullToEmptyList(ocrResponse.response.textDetections);
                StringBuilder resultBuilder = new StringBuilder();
                // Blocks are joined without a separator after removing spaces, so the
                // lexical-analysis stage sees one run of text.
                for (OcrTextBlock block: blocks) {
                    // 移除空格
                    resultBuilder.append(block.detectedText.replace(" ", ""));
                }
                // Splits the text into chunks of at most 490 characters; 1000 characters give 490,
                // 490 and 20.
                int batchLength = 490;
                int index = 0;
                String resultStr = resultBuilder.toString();
                while (index < resultStr.length()) {
                    int bufferEndIndex = index + batchLength;
                    if (bufferEndIndex > resultStr.length()) {
                        bufferEndIndex = resultStr.length();
                    }
                    result.add(resultStr.substring(index, bufferEndIndex));
                    index = bufferEndIndex;
                }
            }
            else {
                response.close();
            }
        } catch (Exception ex) {
            com.winom.olog.Log.exception("BatchAddStudentPresenter", "OCR Request error", ex);
        }

        // Empty when OCR failed, returned no blocks, or found only spaces.
        if (result.isEmpty()) {
            notifyImageFailed();
            return;
        }

        // All chunks share one list, so the words stay in chunk order.
        List<String> nerWords = new ArrayList<>();
        for (String bufferStr: result) {
            requestNlpWords(bufferStr, nerWords);
        }
        if (nerWords.isEmpty()) {
            notifyImageFailed();
        }
        else {
            postIfViewAlive(() -> notifyImageRecognized(nerWords));
        }
    }

    private void onOcrError(Exception ex) {
        notifyImageFailed();
    }

    /**
     * A null URI is reported directly on the calling thread; otherwise recognition runs on a
     * worker, and exceptions reach onOcrError.
     */
    public void recognizeImage(Uri uri) {
        if (uri == null) {
            getView().handleImageFail();
            return;
        }
        ThreadManager.getInstance().execute(() -> recognizeText(uri), this::onOcrError);
    }

    private void loadStudents() {
        EntityInfo classInfo = userEntityStore.findByUid(classId);
        EntityInfo gradeInfo = userEntityStore.findFirstRelated(classId);

        StringBuilder nameBuilder = new StringBuilder();
        // With both entities present the title reads "grade·class", for example "Grade 1·Class 2".
        if (gradeInfo != null) {
            nameBuilder.append(gradeInfo.getNickname()).append("·");
        }
        if (classInfo != null) {
            nameBuilder.append(classInfo.getNickname());
            className = classInfo.getNickname();
        }
        postIfViewAlive(() -> notifyNameLoaded(nameBuilder));

        List<String> childIds = new ArrayList<>();
        for (EntityRelation relation : relationStore.findAllByEntityA(classId)) {
            childIds.add(relation.getEntityB());
        }
        // Blocks the worker until the member entities are loaded.
        List<EntityInfo> entityInfos = EntityBiz.loadEntityInfos(childIds).blockingFirst();
        List<BatchNameItem> nameItems = new ArrayList<>();

        for (EntityInfo info: entityInfos) {
            BatchNameItem item = new BatchNameItem();
            String pinyin = "";
            String firstLetter = "#";
            // A null entity still yields an item, with empty pinyin, "#" as its letter and no id.
            if (info != null) {
                item.setChildId(info.getUid());
                item.setNickName(info.getNickname());

                pinyin = PinyinUtils.toPinyin(info.getNickname());
                if (!TextUtils.isEmpty(pinyin)) {
                    // Upper-cased first pinyin letter, for example "zhang" gives "Z".
                    firstLetter = pinyin.substring(0, 1).toUpperCase();
                }
            }
            item.setPinyin(pinyin);
            item.setFirstLetter(firstLetter);
            nameItems.add(item);
        }

        // Uses BatchNameItem's own ordering, which the side bar letters then follow.
        Collections.sort(nameItems);
        postIfViewAlive(() -> notifyStudentsLoaded(nameItems));
    }

    private void onLoadError(Exception ex) {
        postIfViewAlive(() -> notifyLoadFailed());
    }

    /**
     * Also called after a successful add to refresh the list.
     */
    public void loadClassData(String classId) {
        if (TextUtils.isEmpty(classId)) {
            this.classId = DataCenter.getAccountStorage().getCurrentClassId();
        }
        else {
            this.classId = classId;
        }
        // 异常保护
        if (TextUtils.isEmpty(this.classId)) {
            com.winom.olog.Log.info("BatchAddStudentPresenter", "Load Data for empty classId");
            if (getView() != null) {
                getView().loadDataFail();
            }
            return;
        }
        ThreadManager.getInstance().execute(this::loadStudents, this::onLoadError);
    }

    private void notifyLoadFailed() {
        getView().loadDataFail();
    }

    /**
     * Runs on the io scheduler and clears the flag first so the user can retry.
     */
    private void handleAddError(Throwable throwable) throws Exception {
        submitting = false;
        com.winom.olog.Log.exception("BatchAddStudentPresenter", "Add Student Exception: ", throwable);
        if (throwable instanceof OtherErrorCodeException) {
            int code = ((OtherErrorCodeException)throwable).getErrorCode();
            if (code == 10028) {
                // Loads members synchronously and builds items the same way as loadStudents.
                List<EntityInfo> entityInfos = EntityBiz.loadClassMembers(classId);
                List<BatchNameItem> nameItems = new ArrayList<>();
                for (EntityInfo info: entityInfos) {
                    BatchNameItem item = new BatchNameItem();
                    String pinyin = "";
                    String firstLetter = "#";
                    if (info != null) {
                        item.setChildId(info.getUid());
                        item.setNickName(info.getNickname());

                        pinyin = PinyinUtils.toPinyin(info.getNickname());
                        if (!TextUtils.isEmpty(pinyin)) {
                            firstLetter = pinyin.substring(0, 1).toUpperCase();
                        }
                    }
                    item.setPinyin(pinyin);
                    item.setFirstLetter(firstLetter);
                    nameItems.add(item);
                }

                Collections.sort(nameItems);
                postIfViewAlive(() -> notifyAddRepeat(nameItems));
                return;
            }
        }
        postIfViewAlive(() -> notifyAddError());
    }

    private void resetSubmitting() throws Exception {
        submitting = false;
    }

    /**
     * An empty reply counts as failure; the flag is cleared only when the stream completes.
     */
    private void onAddChildSuccess(IManageService.addChildResponse response) throws Exception {
        if (response == null || CollectionUtils.isEmpty(response.data)) {
            postIfViewAlive(() -> notifyAddFailed());
            return;
        }
        EntityBiz.saveClassMembers(classId, response.data);
        // Reloads on a worker so the view gets the new members through loadStudentListComplete.
        loadClassData(classId);
        EventBus.getDefault().post(new ChildrenAddedEvent());
        postIfViewAlive(() -> notifyAddSuccess());
    }

    @SuppressLint("CheckResult")
    public void submitStudents(List<String> names) {
        if (TextUtils.isEmpty(classId) || names == null || names.isEmpty()) {
            return;
        }

        if (submitting) {
            return;
        }
        submitting = true;

        manageService.addChild(new IManageService.addChildRequest(classId, names))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe((response) -> onAddChildSuccess(response), (e) -> handleAddError(e),
                        () -> resetSubmitting());
    }

    private void notifyNameLoaded(StringBuilder name) {
        getView().loadNameComplete(name.toString());
    }

    private void notifyStudentsLoaded(List<BatchNameItem> items) {
        getView().loadStudentListComplete(items);
    }

    private void notifyImageRecognized(List<String> words) {
        getView().handImageSuccess(words);
    }

    private void notifyAddSuccess() {
        getView().addStudentSuccess();
    }

    private void notifyAddFailed() {
        getView().addStudentFail();
    }

    /**
     * The list must reach the adapter before addStudentRepeat re-checks the names against it.
     */
    private void notifyAddRepeat(List<BatchNameItem> nameItems) {
        getView().loadStudentListComplete(nameItems);
        getView().addStudentRepeat();
    }

    private void notifyAddError() {
        getView().addStudentFail();
    }
}
