/*
 * Presenter for the guide screen. It loads schools and classes, joins, creates and leaves classes,
 * and adds and renames children. It also turns typed text or a photo into a list of names,
 * reporting outcomes to a GuideClassOrStudentView. Server calls run either as Rx chains subscribed
 * on the io scheduler and observed on the Android main thread, or as blocking calls inside
 * ThreadManager tasks that pass results back through postIfViewAlive. The photo path runs OCR on
 * the image, cuts the text into chunks and sends each chunk to a lexical-analysis service; every
 * such call first fetches a request signature from thirdPartyService. Successful joins, creations
 * and exits are mirrored in the account's local entity and relation tables on a background thread,
 * after the view has been told.
 */
package com.soldelix.bizteacher.ui.guide.student;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonSyntaxException;
import com.soldelix.libphoto.PhotoPicker;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.IThirdService;
import com.soldelix.tonot.common.network.OtherErrorCodeException;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.resource.StringIds;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupDao;
import app.fentevia.GroupMember;
import app.download.EntityBiz;
import app.util.AppUtils;
import app.data.local.AccountInfo;
import app.data.base.BaseDao;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@NBSInstrumented
public class GuideClassOrStudentPresenter extends BasePresenter<GuideClassOrStudentView> {
    /**
     * Used only to obtain signed Authorization headers and timestamps for the OCR and NLP
     * requests.
     */
    private IThirdService thirdPartyService;
    /**
     * Written only through the setters; nothing in this presenter computes it.
     */
    public int classCount;
    public int studentCount;
    /**
     * Set on the ThreadManager worker by loadSchoolData to the number of schools returned; it
     * stays unchanged when the list is empty or the request fails.
     */
    public int schoolCount;

    public GuideClassOrStudentPresenter(GuideClassOrStudentView view) {
        super(view);
        // Created once per presenter and reused by every signing call.
        thirdPartyService = RetrofitClient.instance().createApiService(IThirdService.class);
    }

    public int getClassCount() {
        return classCount;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public void loadSchools() {
        // The three references start as empty strings and are shared by the worker task and its
        // error handler. Whichever of them runs reports what has been set so far.
        AtomicReference<String> schoolName = new AtomicReference<>("");
        AtomicReference<String> schoolId = new AtomicReference<>("");
        AtomicReference<String> schoolPublicClassId = new AtomicReference<>("");
        ThreadManager.getInstance().execute(() ->
                loadSchoolData(schoolName, schoolId, schoolPublicClassId),
                e -> onLoadSchoolError(schoolName, schoolId, schoolPublicClassId, e));
    }

    @SuppressLint("CheckResult")
    public void loadMyClasses(String uid) {
        // Fetches the current user's classes; the result or error is handled on the main thread by
        // onClassListResponse or onClassListError.
        RetrofitClient.instance().createApiService(EntityService.class).getMyClass(new EntityService.MyClassRequest(uid))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                response -> onClassListResponse(response), e -> onClassListError(e));
    }

    @SuppressLint("CheckResult")
    public void joinClass2(String classId, String className, String scholId) {
        // An empty class id is rejected locally with the join-failed message, and no request is
        // sent.
        if (TextUtils.isEmpty(classId)) {
            getView().joinOrExitClassError(AppUtils.getString(StringIds.joinClassFailed));
        } else {
            RetrofitClient.instance().createApiService(EntityService.class).joinClass(
                    new EntityService.JoinClassRequest(classId)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                    response -> onJoinClassResponse(classId, className, scholId, response), e -> onJoinClassError(e));
        }
    }


    public void handleImage(Uri uri) {
        // A null uri fails at once on the calling thread; otherwise OCR and NLP run on a worker,
        // and any exception thrown there is routed to onImageError.
        if (uri == null) {
            getView().handleImageFail();
        } else {
            ThreadManager.getInstance().execute(() -> recognizeImageText(uri), this::onImageError);
        }
    }


    public void requestNames(String studentName, String parentName) {
        // The lookups hit the local database, so they run on a ThreadManager worker rather than
        // the calling thread.
        ThreadManager.getInstance().execute(() -> fetchNames(studentName, parentName));
    }

    @SuppressLint("CheckResult")
    public void loadChildCount(final String uid) {
        EntityService service = RetrofitClient.instance().createApiService(EntityService.class);
        // The user-info endpoint takes a list of ids, so the single uid is wrapped;
        // onChildCountResponse later reads the entry keyed by that same uid.
        List<String> uids = new ArrayList<>();
        uids.add(uid);
        service.getUserInfos(new EntityService.UserInfoRequest(uids)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                response -> onChildCountResponse(uid, response), e -> onChildCountError(e));
    }

    @SuppressLint("CheckResult")
    public void loadClassInfo(final String uid, final String className) {
        // An empty uid fails locally without a request.
        if (TextUtils.isEmpty(uid)) {
            getView().loadClassInfoError();
        } else {
            RetrofitClient.instance().createApiService(EntityService.class).getClassInfo(
                    new EntityService.MyClassRequest(uid)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                    response -> onClassInfoResponse(uid, className, response), e -> onClassInfoError(e));
        }
    }

    public void setClassCount(int classCount) {
        this.classCount = classCount;
    }

    public void setStudentCount(int studentCount) {
        this.studentCount = studentCount;
    }

    public void parseNameList(final String text) {
        // Commas, semicolons and periods in both ASCII and full-width forms, the enumeration comma
        // and newlines all become spaces. Splitting on single spaces leaves empty tokens between
        // adjacent separators, and the loop drops them. For example, "Ann, Bob;;Cy" yields Ann,
        // Bob and Cy. A null text throws here, on the calling thread.
        final String[] nameArray = text.replace(",", " ")
                .replace("，", " ")
                .replace("、", " ")
                .replace("。", " ")
                .replace("；", " ")
                .replace(";", " ")
                .replace(".", " ").replace("\n", " ")
                .split(" ");
        // Filled on the worker thread and handed to the view only after the loop finishes, so the
        // view never sees a partial list.
        final List<EntityService.AddChildItem> nameList = new ArrayList<>();
        ThreadManager.getInstance().execute(() -> {
            for (String name : nameArray) {
                name = name.trim();
                if (!TextUtils.isEmpty(name)) {
                    EntityService.AddChildItem item = new EntityService.AddChildItem();
                    // Names longer than 15 characters are flagged; for example a 16-character name
                    // gets repeated = true, while a 15-character one gets false.
                    item.repeated = (name.length() > 15);
                    item.name = name;
                    // The display field t starts as a copy of the name.
                    item.t = name;
                    nameList.add(item);
                }
            }
            postIfViewAlive(() -> dispatchNameList(nameList));
        });
    }

    @SuppressLint("CheckResult")
    public void updateChild2(final String classId, final String childId, final String newName) {
        // On success the class member list is reloaded, so the view receives the renamed child
        // through loadClassInfoSuccess rather than a dedicated callback.
        RetrofitClient.instance().createApiService(EntityService.class).updateChild(
                new EntityService.UpdateChildRequest(childId, newName)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
                response -> onUpdateChildResponse(classId, childId, response), e -> onUpdateChildError(e));
    }

    @SuppressLint("CheckResult")
    public void addChildren(String classId, List<String> childrenNames) {
        // The request takes an array, so the list is copied into one of the same size.
        String[] childrenStr = new String[childrenNames.size()];
        childrenNames.toArray(childrenStr);
        EntityService service = RetrofitClient.instance().createApiService(EntityService.class);
        service.addChild(new EntityService.AddChildRequest(classId, childrenStr)).subscribeOn(
                        io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> onAddChildResponse(response),
                        e -> onAddChildError(e));
    }


    @SuppressLint("CheckResult")
    public void createClass2(String schoolId, String className) {
        // Checks run in order: a missing school id is reported before a short name, and neither
        // sends a request.
        if (TextUtils.isEmpty(schoolId)) {
            getView().joinOrExitClassError(AppUtils.getString(StringIds.createClassFailed));
        } else if (TextUtils.isEmpty(className) || className.length() <= 1) {
            getView().joinOrExitClassError(AppUtils.getString(StringIds.classNameTooShort));
        } else {
            EntityService service = RetrofitClient.instance().createApiService(EntityService.class);
            EntityService.CreateClassRequest createClassInfo = new EntityService.CreateClassRequest(className, schoolId);
            service.createClass(createClassInfo).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(response ->
                    onCreateClassResponse(className, schoolId, response), e -> onCreateClassError(className, schoolId, e));
        }
    }

    @SuppressLint("CheckResult")
    public void exitClass2(String classId, String schoolId) {
        // The request needs the current user's uid along with both ids; when any is empty the ids
        // are logged and the exit fails locally.
        if (TextUtils.isEmpty(classId) || TextUtils.isEmpty(schoolId) || TextUtils.isEmpty(DataCenter.getInstance().getCurrentUid())) {
            com.winom.olog.Log.debug("GuideClassOrStudentPresenter", "id is null " + "classId =" + classId + " scholId =" + schoolId + " uid =" + DataCenter.getInstance().getCurrentUid());
            getView().joinOrExitClassError(AppUtils.getString(StringIds.exitClassFailed));
            return;
        }
        EntityService service = RetrofitClient.instance().createApiService(EntityService.class);
        EntityService.ExitClassRequest request = new EntityService.ExitClassRequest(DataCenter.getInstance().getCurrentUid(), classId, schoolId);
        service.exitClass(request).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(response -> {
            onExitClassResponse(classId, response);
        }, e -> {
            onExitClassError(e);
        });
    }

    /**
     * The error path still reports through loadSchoolSuccess, passing whatever the references held
     * when the failure escaped, so the view gets a single callback for both outcomes.
     */
    private void onLoadSchoolError(AtomicReference<String> schoolName, AtomicReference<String> schoolId, AtomicReference<String> schoolPublicClassId, Exception e) {
        com.winom.olog.Log.debug("GuideClassOrStudentPresenter", "loadSchool error " + e.toString());
        if (getView() != null) {
            getView().loadSchoolSuccess(schoolName.get(), schoolId.get(), schoolPublicClassId.get());
        }

    }

    private void loadSchoolData(AtomicReference<String> schoolName, AtomicReference<String> schoolId, AtomicReference<String> schoolPublicClassId) {
        EntityService service = RetrofitClient.instance().createApiService(EntityService.class);
        EntityService.GetSchoolAllResponse response = null;
        try {
            // A failed fetch is only logged; response stays null and the empty-result branch below
            // reports the initial values.
            response = (EntityService.GetSchoolAllResponse) service.getSchoolAll().blockingFirst();
        } catch (Exception e1) {
            com.winom.olog.Log.debug("GuideClassOrStudentPresenter", "loadSchool Exception " + e1.toString());
            e1.printStackTrace();
        }
        if (response != null && !CollectionUtils.isEmpty(response.data)) {
            // The returned school entities are refreshed only when the stored account has a uid.
            if (DataCenter.getAccountStorage().getAccountInfo().getUid() != null) {
                List<String> ids = new ArrayList<>();
                for (EntityService.AllSchoolItem entityInfo : response.data) {
                    ids.add(entityInfo.id);
                }
                EntityBiz.refreshEntityInfo(ids);
            }

            schoolCount = response.data.size();
            // Only the first school in the list is reported to the view; the others count only
            // toward schoolCount.
            schoolName.set(response.data.get(0).n);
            schoolId.set(response.data.get(0).id);
            postIfViewAlive(() -> onLoadSchoolSuccess(schoolName, schoolId, schoolPublicClassId));
        } else {
            postIfViewAlive(() -> onLoadSchoolSuccess(schoolName, schoolId, schoolPublicClassId));
        }
    }

    private void onLoadSchoolSuccess(AtomicReference<String> schoolName, AtomicReference<String> schoolId, AtomicReference<String> schoolPublicClassId) {
        if (getView() != null) {
            getView().loadSchoolSuccess(schoolName.get(), schoolId.get(), schoolPublicClassId.get());
        }
    }

    // region nlp
    private class NlpWordToken {
        @com.google.gson.annotations.SerializedName("Word")
        public String word;
    }

    private class NlpNerTokens {
        @com.google.gson.annotations.SerializedName("NerTokens")
        public List<NlpWordToken> nerTokens;
    }

    private class NlpResponse {
        @com.google.gson.annotations.SerializedName("Response")
        NlpNerTokens response;
    }

    private void analyzeTextWords(String text, List<String> names) {
        Map<String, String> params = new HashMap<>(1);
        // The same map is both the input to the signature request and the JSON body, so the signed
        // payload matches what is sent.
        params.put("Text", text);
        // 获取签名
        IThirdService.TencentSignRequest request = new IThirdService.TencentSignRequest("nlp.tencentcloudapi.com", "nlp", "TC3-HMAC-SHA256", params);
        // This blocking call is outside the try, so a signing failure propagates to
        // recognizeImageText and out of the worker task.
        IThirdService.TencentSignResponse response = (IThirdService.TencentSignResponse) thirdPartyService.getSign(request).blockingFirst();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization", response.getData().getAuthorization());
        builder.addHeader("Content-Type", "application/json; charset=utf-8");
        builder.addHeader("X-TC-Action", "LexicalAnalysis");
        builder.addHeader("X-TC-Region", "ap-guangzhou");
        builder.addHeader("X-TC-Version", "2019-04-08");
        builder.addHeader("X-TC-Timestamp", response.getData().getTimeStamp());
        MediaType type = MediaType.parse("application/json; charset=utf-8");
        String paramsString = GsonUtils.getGson().toJson(params);
        RequestBody body = RequestBody.create(type, paramsString);
        builder.post(body);
        builder.url(app.config.ApiUrls.TENCENT_NLP_URL);
        Request nlpRequest = builder.build();
        Response nlpResponse = null;
        try {
            nlpResponse = RetrofitClient.instance().getPureClient().newCall(nlpRequest).execute();
            if (nlpResponse.isSuccessful() && nlpResponse.body() != null) {
                // Expected shape is {"Response":{"NerTokens":[{"Word":...}]}}; each Word is
                // appended to names in order.
                NlpResponse resp = GsonUtils.getGson().fromJson(nlpResponse.body().string(), NlpResponse.class);
                // A missing NerTokens list is treated as empty; a missing Response object throws
                // and is logged by the catch below.
                List<NlpWordToken> nerTokens = CollectionUtils.nullToEmptyList(resp.response.nerTokens);
                for (NlpWordToken word : nerTokens) {
                    names.add(word.word);
                }
            }
        } catch (Exception e1) {
            com.winom.olog.Log.exception("GuideClassOrStudentPresenter", "NLP Request error", e1);
        } finally {
            if (nlpResponse != null) {
                // Closed in finally so the connection is released on success, on parse failure and
                // on an unsuccessful status.
                nlpResponse.close();
            }
        }
    }
    //endregion

    // region ocr
    private class DetectedTextItem {
        @com.google.gson.annotations.SerializedName("DetectedText")
        public String detectedText;
    }

    private class TextDetections {
        @com.google.gson.annotations.SerializedName("TextDetections")
        List<DetectedTextItem> textDetections;
    }

    private class OcrResponse {
        @com.google.gson.annotations.SerializedName("Response")
        TextDetections response;
    }
    //endregion

    private void recognizeImageText(Uri uri) {
        // An image the picker has no info for fails before any encoding or network work.
        if (PhotoPicker.getInstance().getPhotoInfo(uri) == null) {
            postImageFail();
        } else {
            // The whole image is sent inline as Base64 in the JSON body.
            String base64 = MediaUtils.encodeImageBase64(uri);
            // request
            Map<String, String> params = new HashMap<>(1);
            params.put("ImageBase64", base64);
            // 获取签名
            IThirdService.TencentSignRequest request = new IThirdService.TencentSignRequest("ocr.tencentcloudapi.com", "ocr", "TC3-HMAC-SHA256", params);
            // As in analyzeTextWords, a signing failure here is not caught and ends the task by
            // exception.
            IThirdService.TencentSignResponse response = (IThirdService.TencentSignResponse) thirdPartyService.getSign(request).blockingFirst();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Authorization", response.getData().getAuthorization());
            builder.addHeader("Content-Type", "application/json; charset=utf-8");

            builder.addHeader("X-TC-Action", "GeneralBasicOCR");
            builder.addHeader("X-TC-Region", "ap-guangzhou");
            builder.addHeader("X-TC-Version", "2018-11-19");
            builder.addHeader("Host", "ocr.tencentcloudapi.com");
            builder.addHeader("X-TC-Timestamp", response.getData().getTimeStamp());
            MediaType type = MediaType.parse("application/json; charset=utf-8");
            String paramsString = GsonUtils.getGson().toJson(params);
            RequestBody body = RequestBody.create(type, paramsString);
            builder.post(body);
            builder.url(app.config.ApiUrls.TENCENT_OCR_URL);
            Request ocrRequest = builder.build();
            List<String> ocrText = new ArrayList<>();
            Response ocrResponse = null;
            try {
                ocrResponse = RetrofitClient.instance().getPureClient().newCall(ocrRequest).execute();
                if (ocrResponse.isSuccessful()) {
                    OcrResponse resp = GsonUtils.getGson().fromJson(ocrResponse.body().string(), OcrResponse.class);
                    List<DetectedTextItem> items = CollectionUtils.nullToEmptyList(resp.response.textDetections);
                    StringBuilder textBuilder = new StringBuilder();
                    for (DetectedTextItem item : items) {
                        // Spaces are stripped from each detected line before concatenation, so
                        // "Ann Lee" and "Bob" become "AnnLeeBob".
                        textBuilder.append(item.detectedText.replace(" ", ""));
                    }
                    String rawText = textBuilder.toString();
                    // split the text into chunks for the NLP requests
                    int charPerList = 490;
                    for (int i = 0; i < rawText.length(); i += charPerList) {
                        ocrText.add(rawText.substring(i, Math.min(i + charPerList, rawText.length())));
                    }
                }
            } catch (Exception e) {
                com.winom.olog.Log.exception("GuideClassOrStudentPresenter", "OCR Request error", e);
            } finally {
                if (ocrResponse != null) {
                    ocrResponse.close();
                }
            }
            // process ocr text
            if (ocrText.isEmpty()) {
                postImageFail();
            } else {
                List<String> textList = new ArrayList<>();
                for (String text : ocrText) {
                    // Chunks are analysed one after another on this worker thread, and every word
                    // found is appended to the shared textList.
                    analyzeTextWords(text, textList);
                }
                // OCR text from which the NLP service extracted no entity words counts as a
                // failure too.
                if (textList.isEmpty()) {
                    postImageFail();
                } else {
                    postIfViewAlive(() -> dispatchHandImage(textList));
                }
            }
        }
    }

    private void onImageError(Exception e) {
        postImageFail();
    }

    private void fetchNames(String studentName, String parentName) {
        // studentName and parentName are looked up as uids in the local entity table.
        EntityDao dataBase = DataCenter.getAccountStorage().getEntityDao();
        EntityInfo entityInfo = dataBase.findByUid(studentName);
        String studentNameStr = "";
        String parentNameStr = "";
        // A missing entity or empty nickname leaves the result as an empty string, so the view
        // always receives two non-null strings.
        if (entityInfo != null && !TextUtils.isEmpty(entityInfo.getNickname())) {
            studentNameStr = entityInfo.getNickname();
        }
        entityInfo = dataBase.findByUid(parentName);
        if (entityInfo != null && !TextUtils.isEmpty(entityInfo.getNickname())) {
            parentNameStr = entityInfo.getNickname();
        }
        // The names are handed to the view through postIfViewAlive.
        final String studentNameResult = studentNameStr;
        final String parentNameResult = parentNameStr;
        postIfViewAlive(() -> getView().getNameSuccess(studentNameResult, parentNameResult));
    }

    private void dispatchNameList(List<EntityService.AddChildItem> nameList) {
        getView().addNameListSuccess(nameList);
    }

    private void dispatchHandImage(List<String> textList) {
        getView().handImageSuccess(textList);
    }

    private void postImageFail() {
        postIfViewAlive(this::reportImageFail);
    }

    private void onUpdateChildResponse(String classId, String childId, BaseResponse response) throws Exception {
        // A null response and a non-zero errCode are both reported as an update failure.
        if (response == null || response.errCode != 0) {
            getView().joinOrExitClassError(AppUtils.getString(StringIds.updateChildFailed));
        } else {
            // childId is passed as loadClassInfo's second argument, so the group-state step in
            // onClassInfoResponse searches for members with that id.
            loadClassInfo(classId, childId);
        }
    }

    private void onUpdateChildError(Throwable e) throws Exception {
        getView().joinOrExitClassError(AppUtils.getString(StringIds.updateChildFailed));
    }

    private void onAddChildResponse(EntityService.AddChildResponse response) throws Exception {
        if (response == null || response.errCode != 0) {
            getView().joinOrExitClassError(AppUtils.getString(StringIds.addChildFailed));
        } else {
            getView().addChildSuccess();
        }
    }

    private void onAddChildError(Throwable e) throws Exception {
        if (e instanceof OtherErrorCodeException) {
            OtherErrorCodeException errorException = (OtherErrorCodeException) e;
            // Only error code 10028 carries a body worth parsing; when it holds a non-empty data
            // list, that list goes to addChildRepeated instead of the generic failure.
            if (errorException.getErrorCode() == 10028) {
                String body = errorException.getBody();
                if (body != null) {
                    try {
                        EntityService.AddChildResponse result2 = GsonUtils.getGson().fromJson(body, EntityService.AddChildResponse.class);
                        if (result2 != null && !CollectionUtils.isEmpty(result2.data)) {
                            getView().addChildRepeated(result2.data);
                            return;
                        }
                    } catch (JsonSyntaxException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        getView().joinOrExitClassError(AppUtils.getString(StringIds.addChildFailed));
    }

    private void onCreateClassResponse(String className, String schoolId, EntityService.CreateClassResponse response) throws Exception {
        if (response != null && response.data != null && response.errCode == 0) {
            // The view hears of success before the local save, which runs only when the server
            // returned a non-empty class id.
            getView().createClassSuccess(AppUtils.getString(StringIds.createClassSucceeded));
            if (!TextUtils.isEmpty(response.data.id)) {
                saveJoinedClass(response.data.id, className, schoolId);
            }
        } else {
            getView().joinOrExitClassError(AppUtils.getString(StringIds.createClassFailed));
        }
    }

    private void onCreateClassError(String className, String schoolId, Throwable e) throws Exception {
        if (e instanceof OtherErrorCodeException) {
            OtherErrorCodeException errorException = (OtherErrorCodeException) e;
            // For error code 10029 the body is parsed as a CreateClassResponse, and its data.ci is
            // passed to createClassError with the requested name and school.
            if (errorException.getErrorCode() == 10029) {
                String body = errorException.getBody();
                if (body != null) {
                    try {
                        EntityService.CreateClassResponse result2 = GsonUtils.getGson().fromJson(body, EntityService.CreateClassResponse.class);
                        if (result2 != null
                                && result2.data != null
                                && !TextUtils.isEmpty(result2.data.ci)) {
                            getView().createClassError(result2.data.ci, className, schoolId);
                            return;
                        }
                    } catch (JsonSyntaxException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        getView().joinOrExitClassError(AppUtils.getString(StringIds.createClassFailed));
    }

    private void saveJoinedClass(String classId, String className, String schoolId) {
        // All writes and the follow-up fetch run on a worker, so the caller returns at once.
        ThreadManager.getInstance().execute(() -> {
            EntityRelationDao relationDB = DataCenter.getAccountStorage().getRelationDao();
            BaseDao dataBase = DataCenter.getAccountStorage().getEntityDao();

            EntityInfo classInfo = new EntityInfo();
            classInfo.setUid(classId);
            classInfo.setNickname(className);
            classInfo.setBanned(false);
            classInfo.setFansCount(0);
            classInfo.setType(4);
            classInfo.setUpdateTime(System.currentTimeMillis());
            // The class is stored as a local entity of type 4 with fresh update time and no fans.
            dataBase.insertOrUpdate(classInfo);

            // Links school to class with kind 3, then the account to both the class and the school
            // with kind 2; the account links are skipped when no account is loaded.
            relationDB.insertRelation(schoolId, 3, classId);
            AccountInfo accountInfo = DataCenter.getInstance().getAccount();
            if (accountInfo != null) {
                relationDB.insertRelation(accountInfo.getUid(), 2, classId);

                relationDB.insertRelation(accountInfo.getUid(), 2, schoolId);
            }

            EntityService.UserInfoResponse userInfoResponse = null;
            try {
                // A failed member fetch is only logged; the local rows written above remain.
                userInfoResponse = RetrofitClient.instance().createApiService(EntityService.class).getUserInfos(new EntityService.UserInfoRequest(Collections.singletonList(classId))).blockingFirst();
            } catch (Exception e1) {
                com.winom.olog.Log.exception("GuideClassOrStudentPresenter", "updateMembersOfClass fail", e1);
            }
            if (userInfoResponse != null && userInfoResponse.userInfos != null) {
                List<String> infos = new ArrayList<>();
                // Members of every returned entity are gathered, then refreshed in one call;
                // nothing is refreshed when the list is empty.
                for (EntityService.EntityInfo info : userInfoResponse.userInfos.values()) {
                    if (!CollectionUtils.isEmpty(info.members)) {
                        for (String uid : info.members) {
                            infos.add(uid);
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(infos)) {
                    EntityBiz.refreshEntityInfo(infos);
                }
            }
        });
    }

    private void onJoinClassResponse(String classId, String className, String scholId, BaseResponse response) throws Exception {
        if (response != null && response.errCode == 0) {
            getView().joinOrExitClassSuccess(AppUtils.getString(StringIds.joinClassSucceeded), true, classId, className);
            // Local rows are written only after the server accepted the join; a failed join writes
            // nothing.
            saveJoinedClass(classId, className, scholId);
        } else {
            getView().joinOrExitClassError(AppUtils.getString(StringIds.joinClassFailed));
        }
    }

    private void onJoinClassError(Throwable e) throws Exception {
        getView().joinOrExitClassError(AppUtils.getString(StringIds.joinClassFailed));
    }

    private void onExitClassResponse(String classId, BaseResponse response) throws Exception {
        if (response == null || response.errCode != 0) {
            getView().joinOrExitClassError(AppUtils.getString(StringIds.exitClassFailed));
        } else {
            getView().joinOrExitClassSuccess(AppUtils.getString(StringIds.exitClassSucceeded), false, classId, "");
            // Removes the class entity, its school-to-class rows of kind 3 and the rows of kind 2
            // pointing at it, after the view was already notified.
            ThreadManager.getInstance().execute(() -> {
                EntityDao dataBase = DataCenter.getAccountStorage().getEntityDao();
                EntityRelationDao relationDB = DataCenter.getAccountStorage().getRelationDao();
                //放到后台做删除操作
                dataBase.delete(classId);
                relationDB.deleteByEntityA(classId, 3);
                relationDB.deleteByEntityB(classId, 2);
            });
        }
    }

    private void onExitClassError(Throwable e) throws Exception {
        getView().joinOrExitClassError(AppUtils.getString(StringIds.exitClassFailed));
    }

    private void onChildCountResponse(String uid, EntityService.UserInfoResponse response) throws Exception {
        if (response != null && response.errCode == 0) {
            Map<String, EntityService.EntityInfo> childInfoMap = response.userInfos;
            if (childInfoMap != null) {
                // Only the entry keyed by the requested uid is read. An entry with no members
                // reports an error rather than a count of zero.
                EntityService.EntityInfo info = childInfoMap.get(uid);
                if (info != null && !CollectionUtils.isEmpty(info.members)) {
                    getView().loadChildCountSuccess(info.members.size());
                } else {
                    getView().loadChildCountError();
                }
            } else {
                getView().loadChildCountError();
            }
        } else {
            getView().loadChildCountError();
        }
    }

    private void onChildCountError(Throwable e) throws Exception {
        getView().loadChildCountError();
    }

    private void onClassInfoResponse(String uid, String className, EntityService.GetClassInfoResponse response) throws Exception {
        if (response != null && response.errCode == 0) {
            if (response.data != null) {
                for (EntityService.ClassItem classItem : response.data.cs) {
                    // Each item's display field t is filled from n before the list reaches the
                    // view.
                    classItem.t = classItem.n;
                }
                getView().loadClassInfoSuccess(response.data.cs);
                // Runs after the view has the list: class members are saved as type-1 entities,
                // then group states are updated.
                ThreadManager.getInstance().execute(() -> {
                    List<EntityService.EntityInfo> entityInfo = new ArrayList<>();
                    for (EntityService.ClassItem classItem : response.data.cs) {
                        EntityService.EntityInfo info = new EntityService.EntityInfo();
                        info.id = classItem.id;
                        info.nickname = classItem.n;
                        info.isBanned = false;
                        info.fansCount = 0;
                        info.type = 1;
                        entityInfo.add(info);
                    }
                    EntityBiz.saveClassMembers(uid, entityInfo);
                    // Finds every group containing a member whose user id equals className and
                    // sets each such group's state to 2. The set ensures each group is updated
                    // once.
                    if(!TextUtils.isEmpty(className)) {
                        GroupDao groupDao = GroupDataManager.getInstance().getFeatureHelper();
                        Set<String> memberIds = new HashSet<>();
                        memberIds.add(className);
                        Set<Integer> groupIds = new HashSet<>();
                        for(GroupMember member : groupDao.findAll()) {
                            if(memberIds.contains(member.getUserId())) {
                                groupIds.add(member.getGroupId());
                            }
                        }
                        for (Integer groupId : groupIds) {
                            groupDao.updateState(groupId, 2);
                        }
                    }

                });

            } else {
                getView().loadClassInfoError();
            }
        } else {
            getView().loadClassInfoError();
        }
    }

    private void onClassInfoError(Throwable e) throws Exception {
        getView().loadClassInfoError();
    }

    private void onClassListResponse(EntityService.GetSchoolAllResponse response) throws Exception {
        if (response != null && response.errCode == 0) {
            // response.data goes to the view as is, without a null check.
            getView().loadClassSuccess(response.data);
        } else {
            getView().loadClassError();
        }
    }

    private void onClassListError(Throwable e) throws Exception {
        getView().loadClassError();
    }

    private void reportImageFail() {
        getView().handleImageFail();
    }
}
