/*
 * Exposes app actions to page script through @JavascriptInterface methods, which the WebView calls
 * on its own background thread. Heavy work such as notifications, child transfers, image saving
 * and sharing, and relation refreshes goes to the ThreadManager executor. Dialogs and script
 * evaluation are moved to the main thread. Results return to the page as toasts or as a
 * showToast(0|1) script run in webView. They reach the rest of the app as EventBus events
 * (RefreshHomeEvent, ShareItem, InviteEvent, CommonInfoChangedEvent) and as writes through the
 * group, relation and FenteVia DAOs. Setting a fragment with setFragment makes the photo picker
 * open from that fragment instead of the activity.
 */
package com.soldelix.memory.teacher.common.mine;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonSyntaxException;
import com.soldelix.bizgroup.model.DownloadPhotoItem;
import com.soldelix.libphoto.PhotoPicker;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.model.PostNotifyItem;
import com.soldelix.tonot.common.model.ShareItem;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.common.utils.WebJsBridge;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.webview.BaseWebView;
import com.winom.olog.Logger2;

import app.fentevia.FenteViaManager;
import app.fentevia.FenteViaDao;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.events.GroupNamedUtils;
import app.events.GroupUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.download.DownloadManager2;
import app.download.EntityBiz;
import app.core.common.base.event.RefreshHomeEvent;
import app.core.common.base.event.CommonInfoChangedEvent;
import app.core.common.base.event.InviteEvent;
import app.util.AppProperties;
import app.util.AppUtils;
import app.data.local.AccountInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonJs extends WebJsBridge {
    private Activity activity;
    private PhotoPicker photoPicker;
    /**
     * The last image written by saveImageFromJson or shareImageFromJson. Each call replaces it,
     * and both run on background threads.
     */
    private File imageFile;
    private BaseWebView webView;
    /**
     * Stays null until setFragment is called; the camera and gallery callbacks use it to choose
     * which host opens the picker.
     */
    private Fragment fragment;

    public CommonJs(Activity activity, PhotoPicker photoPicker, BaseWebView webView) {
        super(activity);
        this.activity = activity;
        this.photoPicker = photoPicker;
        this.webView = webView;
    }

    /**
     * Decodes with flags 0 (Base64.DEFAULT) and returns the result of BitmapUtil.writeBytesToFile,
     * which callers treat as the success flag.
     */
    public static boolean decodeBase64ToFile(String base64Data, File file) {
        byte[] bytes = Base64.decode(base64Data, 0);
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 0) {
                bytes[i] += 256;
            }
        }
        return BitmapUtil.writeBytesToFile(bytes, file);
    }

    /**
     * The argument order is swapped when forwarding: this takes (result, isSaved) while
     * showResultToast takes (isSaved, result). The toast is posted to the main thread because
     * callers run on background threads.
     */
    private void postResultToast(boolean result, boolean isSaved) {
        ThreadManager.getInstance().runOnMainThread(() -> showResultToast(isSaved, result));
    }

    /**
     * A group matches when its user id or class id is in ids; school ids are not checked here,
     * unlike countMatchedItems. For example, ids ["u1"] with groups (5, user u1, class c2) and (6,
     * user u3, class c2) gives group ids {5} and users {u1}. Owners are cleared and groups reset
     * by group id, users are deleted, and the cache is purged by the raw ids.
     */
    private void deleteLocalEntries(List<String> ids) {
        GroupDao groupDataHelper = GroupDataManager.getInstance().getFeatureHelper();
        GroupRelationDao dataTaskHelper = GroupDataManager.getInstance().getTaskHelper();
        FenteViaDao fenteViaDao = FenteViaManager.getInstance().getDao();
        Set<String> removedIds = new HashSet<>(ids);
        Set<Integer> removeGroupIds = new HashSet<>();
        Set<String> removeUsers = new HashSet<>();
        List<GroupMember> groups = groupDataHelper.getAllGroupsWithClass();
        for (GroupMember group : groups) {
            String userId = group.getUserId();
            if (removedIds.contains(group.getUserId()) || removedIds.contains(group.getClassId())) {
                removeGroupIds.add(group.getGroupId());
                removeUsers.add(userId);
            }
        }

        groupDataHelper.clearOwners(removeGroupIds);
        dataTaskHelper.resetGroups(removeGroupIds);
        fenteViaDao.deleteUsers(removeUsers);
        GroupNamedUtils.removeCachedGroups(removedIds);
    }

    /**
     * Matches on user, class or school id. Each matched group is set to state 2, and the method
     * returns how many distinct groups matched. A group listed twice in the query result is
     * counted once because group ids are collected in a set.
     */
    private int countMatchedItems(List<String> ids) {
        GroupDao groupDataHelper = GroupDataManager.getInstance().getFeatureHelper();
        Set<String> removedIds = new HashSet<>(ids);
        Set<Integer> removeGroupIds = new HashSet<>();
        List<GroupMember> groups = groupDataHelper.getAllGroupsWithClass();
        for (GroupMember group : groups) {
            if (removedIds.contains(group.getUserId()) ||
                    removedIds.contains(group.getClassId()) ||
                    removedIds.contains(group.getSchoolId())) {
                removeGroupIds.add(group.getGroupId());
            }
        }
        for (int groupId : removeGroupIds) groupDataHelper.updateState(groupId, 2);
        return removeGroupIds.size();
    }

    /**
     * Camera button handler. It prefers the fragment host so the picker result is delivered to the
     * fragment when one is set.
     */
    private void onChooseCamera(DialogInterface dialog, int which) {
        if (fragment != null) {
            photoPicker.openCamera(fragment);
        } else {
            photoPicker.openCamera(activity);
        }
    }

    /**
     * Gallery button handler, with the same rule for choosing the host as onChooseCamera.
     */
    private void onChooseGallery(DialogInterface dialog, int which) {
        if (fragment != null) {
            photoPicker.openGallery(fragment);
        } else {
            photoPicker.openGallery(activity);
        }
    }

    /**
     * isSaved chooses between the save messages and the share messages, and result chooses success
     * or failure within that pair.
     */
    private void showResultToast(boolean isSaved, boolean result) {
        if (isSaved) {
            ToastHelper.getInstance().showShortToast(activity, result ? R.string.str_help_save_success : R.string.str_help_save_fail);
        } else {
            ToastHelper.getInstance().showShortToast(activity, result ? R.string.str_share_memory_success : R.string.str_share_memory_failed);
        }
    }

    /**
     * Empty input is ignored. Any exception, including a Gson parse error or a null command in the
     * string switch, is logged and swallowed. shouldUpdateTeacherInfo is set when an item of type
     * "teacherId" carries the current user's uid. Commands other than delete, update and insert do
     * nothing.
     */
    private void handlePostNotify(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            PostNotifyItem postNotifyItem = GsonUtils.getGson().fromJson(json, PostNotifyItem.class);
            if (postNotifyItem != null) {
                boolean shouldUpdateTeacherInfo = false;
                List<String> ids = new ArrayList<>();
                for (PostNotifyItem.Item item : postNotifyItem.getIds()) {
                    ids.add(item.getId());
                    if ("teacherId".equals(item.getType()) && Objects.equals(item.getId(), DataCenter.getInstance().getCurrentUid())) {
                        shouldUpdateTeacherInfo = true;
                    }
                }

                EntityRelationDao entityRelationDao = DataCenter.getAccountManager().getEntityRelationDao();
                switch (postNotifyItem.getCommand()) {
                    case "delete":
                        DataCenter.getInstance().refreshRelations();
                        // Local rows are removed only when the notification asks for a database
                        // update; the relation refresh happens either way.
                        if (postNotifyItem.isUpdateDB()) {
                            deleteLocalEntries(ids);
                        }
                        break;
                    case "update":
                        if (shouldUpdateTeacherInfo) {
                            DataCenter.getInstance().refreshRelations();
                        }
                        EntityBiz.refreshEntityInfo(ids);
                        AccountInfo account = DataCenter.getAccountManager().getAccount();
                        for (String key : ids) {
                            // Every id ending in "@c" or "@s" is stored as a type-2 relation of
                            // the current account.
                            if (key.endsWith("@c") || key.endsWith("@s")) {
                                entityRelationDao.insertRelation(account.getUid(), 2, key);
                            }
                        }
                        int matchCount = 0;
                        if (postNotifyItem.isUpdateDB()) {
                            matchCount = countMatchedItems(ids);
                        }
                        // The home refresh is a fallback when nothing else was triggered. For
                        // example, with updateDB false, matchCount stays 0, so RefreshHomeEvent is
                        // posted unless the current teacher was named.
                        if (!shouldUpdateTeacherInfo && matchCount <= 0) {
                            //没有其他刷新时通知首页刷新
                            EventBus.getDefault().post(new RefreshHomeEvent());
                        }
                        break;
                    case "insert":
                        DataCenter.getInstance().refreshRelations();
                        break;
                }
            }
        } catch (Exception e) {
            Logger2.error("CommonJs", "postNotify Exception", e);
        }
    }

    /**
     * The "path" value must contain at least one comma; only the text between the first and second
     * comma is decoded. A missing "path" key throws JSONException, which reports failure. The file
     * gets a timestamped name in the public DCIM folder. It is registered with the media store
     * only when the write succeeded and the file exists. The page is told the outcome through
     * showToast.
     */
    private void saveImageFromJson(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String imgData = jsonObject.getString("path");
            if (TextUtils.isEmpty(imgData)) {
                showToastInJs(false);
                return;
            }
            String[] imgFields = imgData.split(",");
            if (imgFields.length < 2) {
                showToastInJs(false);
                return;
            }
            File mediaRootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (!mediaRootFile.exists()) {
                mediaRootFile.mkdirs();
            }
            imageFile = new File(mediaRootFile, "memery_" + System.currentTimeMillis() + ".png");
            boolean result = decodeBase64ToFile(imgFields[1], imageFile);
            if (result && imageFile != null && imageFile.exists()) {
                MediaUtils.insertMedia(activity.getContentResolver(), imageFile.getPath());
            }
            showToastInJs(result);
        } catch (JSONException e) {
            Logger2.error("CommonJs", "saveImage", e);
            showToastInJs(false);
        }
    }

    /**
     * Parses the input exactly as saveImageFromJson does. Every failure posts the share-failed
     * toast (isSaved false) and stops before anything is posted.
     */
    private void shareImageFromJson(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String imgData = jsonObject.getString("path");
            if (TextUtils.isEmpty(imgData)) {
                postResultToast(false, false);
                return;
            }
            String[] imgFields = imgData.split(",");
            if (imgFields.length < 2) {
                postResultToast(false, false);
                return;
            }
            File mediaRootFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            if (!mediaRootFile.exists()) {
                mediaRootFile.mkdirs();
            }
            imageFile = new File(mediaRootFile, "memery_" + System.currentTimeMillis() + ".png");
            if (!decodeBase64ToFile(imgFields[1], imageFile)) {
                postResultToast(false, false);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            postResultToast(false, false);
            return;
        }
        // The shared image is read back from the file just written. A load error or a null bitmap
        // shows the failure toast.
        Bitmap bitmap;
        try {
            ImageLoader picassoUtil = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder displayOptionsBuiler = new DisplayOptions.Builder();
            displayOptionsBuiler.setTag(imageFile.getAbsolutePath());
            bitmap = picassoUtil.loadBitmap(displayOptionsBuiler.build());
        } catch (Exception e) {
            Logger2.error("CommonJs", "Get Resource From Net Fail: ", e);
            postResultToast(false, false);
            return;
        }
        if (bitmap == null) {
            postResultToast(false, false);
            return;
        }
        ShareItem item = new ShareItem();
        // The thumbnail is compressed to fit the 30KB target, while the full bitmap travels
        // alongside it. The EventBus subscriber receives a WeChat image item aimed at the
        // "session" target.
        item.thumbData = BitmapUtil.compressTo30KB(bitmap, Bitmap.CompressFormat.PNG);
        item.type = "WXImageObject";
        item.bitmap = bitmap;
        item.to = "session";
        EventBus.getDefault().post(item);
    }

    /**
     * Does nothing when no webView was supplied.
     */
    private void evaluateScript(String script) {
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }

    /**
     * Sends 0 on success and 1 on failure to the page's showToast. The script is evaluated on the
     * main thread because WebView calls must run on the UI thread.
     */
    private void showToastInJs(boolean result) {
        final String script = "javascript:showToast(" + (result ? 0 : 1) + ");";
        ThreadManager.getInstance().runOnMainThread(() -> evaluateScript(script));
    }

    /**
     * The id argument is not used; any call just refreshes relations in the background.
     */
    @JavascriptInterface
    public void addClass(final String id) {
        ThreadManager.getInstance().execute(() -> DataCenter.getInstance().refreshRelations());
    }

    /**
     * 当孩子转出班级时将数据更改，android参照PostNotify
     *
     * @param jsonString {"childid":xxx, "oldunitid":xxx, "newunitid":xxx}
     */
    @JavascriptInterface
    public void childTransfer(final String jsonString) {
        // Work runs off the bridge thread. A missing key throws JSONException, which is logged.
        // Any empty id skips all changes.
        ThreadManager.getInstance().execute(() -> {
            try {
                Logger2.info("CommonJs", "childTransfer: " + jsonString);
                JSONObject jsonObject = new JSONObject(jsonString);
                String childId = jsonObject.getString("childid");
                String oldUnitId = jsonObject.getString("oldunitid");
                String newUnitId = jsonObject.getString("newunitid");
                if (!TextUtils.isEmpty(childId)
                        && !TextUtils.isEmpty(oldUnitId)
                        && !TextUtils.isEmpty(newUnitId)) {
                    List<String> ids = new ArrayList<>();
                    ids.add(childId);
                    ids.add(oldUnitId);
                    ids.add(newUnitId);
                    EntityRelationDao entityRelationDao = DataCenter.getAccountManager().getEntityRelationDao();
                    // Type-3 relations that point at the child are deleted before the entity
                    // refresh.
                    entityRelationDao.deleteByEntityB(childId, 3);
                    EntityBiz.refreshEntityInfo(ids);
                    AccountInfo account = DataCenter.getAccountManager().getAccount();
                    // The unit relations are re-added only when the new unit already has a type-2
                    // relation.
                    if (entityRelationDao.findRelationByEntityBAndType(newUnitId, 2) != null) {
                        for (String key : ids) {
                            if (key.endsWith("@c") || key.endsWith("@s")) {
                                entityRelationDao.insertRelation(account.getUid(), 2, key);
                            }
                        }
                    }
                    GroupRelationDao dataTaskHelper = GroupDataManager.getInstance().getTaskHelper();
                    int newGroupId = GroupUtils.transferChildGroup(childId, oldUnitId, newUnitId);
                    // transferChildGroup returns -1 when no group was moved, and then no group
                    // relations are refreshed.
                    if (newGroupId != -1) {
                        Logger2.info("CommonJs", "checkClassGroupIdOfGroup: " + newGroupId);
                        dataTaskHelper.refreshGroupRelations(newGroupId);
                    }
                    //促使主页刷新
                    EventBus.getDefault().post(new RefreshHomeEvent());
                }
            } catch (JSONException e) {
                Logger2.error("CommonJs", "childTransfer", e);
            }
        });
    }

    /**
     * The dialog is built on the main thread. The negative button opens the camera and the
     * positive button opens the gallery.
     */
    @JavascriptInterface
    public void chooseImage() {
        ThreadManager.getInstance().runOnMainThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.please_choose_image_source);
            builder.setNegativeButton(R.string.from_camera, this::onChooseCamera);
            builder.setPositiveButton(R.string.from_gallery, this::onChooseGallery);
            builder.show();
        });
    }

    @JavascriptInterface
    public void commonInfoNotify() {
        closeView("");
        EventBus.getDefault().post(new CommonInfoChangedEvent());
    }

    /**
     * An empty string, or a Gson syntax error, shows the download-error toast. The "added" toast
     * appears whenever parsing does not throw, including when Gson yields null and nothing is
     * enqueued.
     */
    @JavascriptInterface
    public void downLoadPhoto(String data) {
        if (TextUtils.isEmpty(data)) {
            ToastHelper.getInstance().showShortToast(activity, R.string.memory_download_error);
            return;
        }
        try {
            DownloadPhotoItem downLoadPhotoItem = GsonUtils.getGson().fromJson(data, DownloadPhotoItem.class);
            if (downLoadPhotoItem != null) {
                int type = downLoadPhotoItem.getType();
                DownloadManager2.getInstance().enqueue(downLoadPhotoItem.getRes(), type);
            }
            ToastHelper.getInstance().showShortToast(activity, R.string.memory_add_download);
        } catch (JsonSyntaxException e) {
            Logger2.error("CommonJs", "downLoadPhoto JsonSyntaxException", e);
            ToastHelper.getInstance().showShortToast(activity, R.string.memory_download_error);
        }
    }

    /**
     * Returns synchronously to the page: "development" in test mode, otherwise "production".
     */
    @JavascriptInterface
    public String getEnv() {
        return AppProperties.getInstance().isTestMode() ? "development" : "production";
    }

    /**
     * If any of the three arguments is empty, the share-failed toast is shown and no invite is
     * posted.
     */
    @JavascriptInterface
    public void inviteParent(String name, String role, String grade) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(role) || TextUtils.isEmpty(grade)) {
            ToastHelper.getInstance().showShortToast(activity, R.string.str_share_memory_failed);
            return;
        }
        EntityBiz.postInviteEvent(name, role, grade);
    }

    @JavascriptInterface
    public void inviteTeacher(String classId) {
        if (TextUtils.isEmpty(classId)) {
            ToastHelper.getInstance().showShortToast(activity, R.string.str_share_memory_failed);
            return;
        }
        // The invite carries the class id, an empty second field and the localized share text.
        EventBus.getDefault().post(new InviteEvent(classId, "", AppUtils.getString2(R.string.wx_share_invite)));
    }

    @JavascriptInterface
    public void postNotify(final String json) {
        // The raw JSON is logged on the bridge thread before the work is moved to the background
        // executor.
        Logger2.info("CommonJs", "postNotify update: " + json);
        ThreadManager.getInstance().execute(() -> handlePostNotify(json));
    }

    @JavascriptInterface
    public void saveImage(final String data) {
        ThreadManager.getInstance().execute(() -> saveImageFromJson(data));
    }

    @JavascriptInterface
    public void shareImage(final String data) {
        ThreadManager.getInstance().execute(() -> shareImageFromJson(data));
    }

    @JavascriptInterface
    public void switchClass(String sn) {
        // An empty or null sn leaves the current class unchanged.
        if (!TextUtils.isEmpty(sn)) {
            DataCenter.getAccountManager().setCurrentClassId(sn);
        }
    }

    /**
     * Must be called before the user picks a source in chooseImage for the picker to open from the
     * fragment.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
