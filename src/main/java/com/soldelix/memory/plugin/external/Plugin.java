/*
 * Turns app events into WeChat requests. After init registers this object on the default EventBus,
 * each @Subscribe method handles one event class on the main thread, so same-named overloads are
 * chosen by the posted object's type. Most share handlers get thumbnail bytes in an RxJava chain
 * whose work runs on the io scheduler and whose result is sent on the main thread. Sends go either
 * through the registered handle in WeixinManager or through an API object created for that call.
 * The login handler stores its target in WeixinManager before sending the auth request, whose
 * SendAuth.Resp is handled in WXEntryActivity.
 */
package com.soldelix.memory.plugin.external;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.soldelix.tonot.common.model.ShareItem;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.IoUtils;
import com.soldelix.tonot.common.utils.UserDirNames;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.winom.olog.Log;
import app.callback.Initializer;
import app.model2.InviteWebpage;
import app.model2.NameHolder;
import app.model2.RouteTarget;
import app.model2.ShareInfo;
import app.model2.TextFields;
import app.model2.TextHolder;
import app.model2.ThreeStrings;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.util.AppProperties;

import java.io.ByteArrayOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@NBSInstrumented
public class Plugin implements Initializer {
    private static final String TAG = "ExternalPlugin";
    /**
     * Mini-program name put into every mini-program share object and launch request built in this
     * class.
     */
    private static final String MINI_USER_NAME = "YOUR_MINI_PROGRAM_USER_NAME";

    /**
     * Shared builder for mini-program cards, used by the parent invite, invite-code and memory
     * shares. It sets a fixed fallback page url, a type chosen by test mode, the fixed
     * mini-program name, and the caller's path, title and thumbnail. The card is always sent to a
     * chat session through the registered WeixinManager handle, with an empty description.
     */
    private void shareMiniProgramObject(String title, String path, byte[] thumbData) {
        WXMiniProgramObject object = new WXMiniProgramObject();
        object.webpageUrl = "https://www.app.example";
        if (AppProperties.getInstance().isTestMode()) {
            //体验版
            object.miniprogramType = 2;
        } else {
            //正式版
            object.miniprogramType = 0;
        }
        object.userName = MINI_USER_NAME;
        object.path = path;
        WXMediaMessage message = new WXMediaMessage(object);
        message.title = title;
        message.description = "";
        message.thumbData = thumbData;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        IWXAPI api = WeixinManager.getInstance().getApi();
        api.sendReq(req);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestLoginByThird(RouteTarget target) {
        if (!WeixinManager.getInstance().getApi().isWXAppInstalled()) {
            String notInstalled = target.activity.getString(DialogStrings.weixinNotInstalled);
            Toast.makeText(target.activity, notInstalled, Toast.LENGTH_LONG).show();
            return;
        }
        // Stored on the singleton before the request leaves, so anything reading getActivityClass
        // or isPendingLogin after the auth answer sees this target.
        WeixinManager.getInstance().setActivityClass(target.targetClass);
        WeixinManager.getInstance().setPendingLogin(target.enabled);
        SendAuth.Req req = new SendAuth.Req();
        // The state value is echoed back with the auth response.
        req.scope = "snsapi_userinfo";
        req.state = "login";
        WeixinManager.getInstance().getApi().sendReq(req);
    }

    @Override
    public void init() {
        // No handler below runs until this registers the object; EventBus throws if the same
        // object is registered twice.
        EventBus.getDefault().register(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("CheckResult")
    public void onShareInvite(TextFields item) {
        final Context context = AppProperties.getInstance().getContext();
        // subscribeOn moves the asset read to the io scheduler wherever it sits in the chain, and
        // observeOn hands the bytes to the consumer on the main thread; no error callback is
        // supplied.
        io.reactivex.Observable.fromCallable(() ->
                IoUtils.readAssetBytes(context, "ic_share_invite.png"))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new WebpageShareConsumer(this, context, item));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("CheckResult")
    public void onShareInvite(InviteWebpage item) {
        Context context = AppProperties.getInstance().getContext();

        // Same asset read as above; the bytes go straight to shareTeacherInviteWebpage.
        io.reactivex.Observable.fromCallable(() -> IoUtils.readAssetBytes(context, "ic_share_invite.png"))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(thumbData -> shareTeacherInviteWebpage(context, item, thumbData));
    }

    /**
     * Webpage card with a fixed link and description. The title is item.text followed by a fixed
     * invite suffix, so text "X" gives "X来邀请你填写同学录啦！". It is sent through a new API object to
     * scene mTargetScene.
     */
    private void shareInviteWebpage(Context context, TextFields item, byte[] thumbData) throws Exception {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "https://www.baidu.com";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.thumbData = thumbData; //设置缩略图
        msg.title = item.text + "来邀请你填写同学录啦！";
        msg.description = "快来帮我填写吧，就差你这页啦";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = mTargetScene;
        api.sendReq(req);
        Log.info("ExternalPlugin", "share invite teacher:");
    }

    /**
     * Same as shareInviteWebpage, except that url, title and description all come from the event.
     */
    private void shareTeacherInviteWebpage(Context context, InviteWebpage item, byte[] thumbData) throws Exception {
        //teacher
        final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = item.getUrl();
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.thumbData = thumbData; //设置缩略图
        msg.title = item.getTitle();
        msg.description = item.getDescription();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = mTargetScene;
        api.sendReq(req);
        Log.info("ExternalPlugin", "share invite teacher:");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("CheckResult")
    public void shareParent(ShareItem item) {
        final Context context = AppProperties.getInstance().getContext();
        io.reactivex.Observable.fromCallable(() -> {
            WXMediaMessage msg = new WXMediaMessage();
            String params = item.params;
            String type = item.type;
            // A null type throws NullPointerException inside the callable. A type matching no case
            // leaves mediaObject null, and the subscriber logs that and sends nothing.
            switch (type) {
                case "WXImageObject":
                    // A bitmap already on the item is used instead of params for images.
                    if (item.bitmap != null) {
                        msg.mediaObject = new WXImageObject(item.bitmap);
                    } else {
                        msg.mediaObject = NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), params, WXImageObject.class);
                    }
                    break;
                case "WXVideoObject":
                    msg.mediaObject = NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), params, WXVideoObject.class);
                    break;
                case "WXTextObject":
                    msg.mediaObject = NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), params, WXTextObject.class);
                    break;
                case "WXMusicObject":
                    msg.mediaObject = NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), params, WXMusicObject.class);
                    break;
                case "WXAppExtendObject":
                    msg.mediaObject = NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), params, WXAppExtendObject.class);
                    break;
                case "WXFileObject":
                    msg.mediaObject = NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), params, WXFileObject.class);
                    break;
                case "WXMiniProgramObject":
                    // The event cannot pick the mini-program: type, name and fallback url are
                    // overwritten. The null check covers params that deserialize to null.
                    WXMiniProgramObject miniProgramObject = NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), params, WXMiniProgramObject.class);
                    if (miniProgramObject != null) {
                        if (AppProperties.getInstance().isTestMode()) {
                            miniProgramObject.miniprogramType = 2;
                        } else {
                            miniProgramObject.miniprogramType = 0;
                        }
                        miniProgramObject.userName = MINI_USER_NAME;
                        miniProgramObject.webpageUrl = "https://www.app.example";
                    }
                    msg.mediaObject = miniProgramObject;
                    break;
                case "WXWebpageObject":
                    msg.mediaObject = NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), params, WXWebpageObject.class);
                    break;
            }
            if (!TextUtils.isEmpty(item.imgUrl)) {
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions displayOptions;
                // Only webpage thumbnails are requested at 100x100; other types set only the tag.
                if ("WXWebpageObject".equals(item.type)) {
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    builder.setWidth(100);
                    builder.setHeight(100);
                    builder.setTag(item.imgUrl);
                    displayOptions = builder.build();
                } else {
                    DisplayOptions.Builder builder = new DisplayOptions.Builder();
                    builder.setTag(item.imgUrl);
                    displayOptions = builder.build();
                }
                Bitmap bitmap = imageLoader.loadBitmap(displayOptions);
                if (bitmap != null) {
                    // The compressed bytes are written back onto the event object, and the
                    // subscriber reads item.thumbData from there. An item with no imgUrl, or whose
                    // load returned null, keeps the thumbData it arrived with.
                    item.thumbData = BitmapUtil.compressTo100KB(bitmap, Bitmap.CompressFormat.JPEG);
                }
            }
            return msg;
        })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(msg -> {
                    if (msg.mediaObject == null) {
                        Log.info(TAG, "msg.mediaObject == null");
                        return;
                    }
                    // Uses a new API object rather than the registered WeixinManager handle.
                    IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
                    msg.title = item.title;
                    msg.description = item.desc;
                    msg.thumbData = item.thumbData;

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.message = msg;
                    String to = item.to;
                    // "timeLine" maps to the timeline, "favorite" to favorites, and any other
                    // value to a chat session. A null `to` throws NullPointerException here.
                    switch (to) {
                        case "timeLine":
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            break;
                        case "favorite":
                            req.scene = SendMessageToWX.Req.WXSceneFavorite;
                            break;
                        default:
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            break;
                    }
                    api.sendReq(req);
                });
    }

    /**
     * 家长分享邀请
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("CheckResult")
    public void shareParent(TextHolder item) {
        final Context context = AppProperties.getInstance().getContext();

        // Reads the invite image off the main thread, then shares a mini-program card whose path
        // is the event text.
        io.reactivex.Observable.fromCallable(() -> IoUtils.readAssetBytes(context, "ic_invite_img.png"))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(thumbData -> shareParentMiniProgram(context, item, thumbData));
    }

    /**
     * Scene used by both webpage invites. It starts at 0, the value of WXSceneSession, and nothing
     * in this class changes it.
     */
    private int mTargetScene = 0;

    /**
     * Prefixes the current millis with type: "webpage" at 12345 ms gives "webpage12345", and a
     * null type gives "12345".
     */
    private String buildTransaction(final String type) {
        return null == type ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void shareParentMiniProgram(Context context, TextHolder item, byte[] thumbData) throws Exception {
        // The title is a fixed string resource; the page path comes unchanged from item.getText().
        String desc = context.getResources().getString(DialogStrings.shareParentTitle);
        shareMiniProgramObject(desc, item.getText(), thumbData);
        Log.info(TAG, "share invite parent: ");
    }

    private byte[] compressBitmapToShare(Bitmap bitmap) {
        final Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        final int quality = 10;

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.reset();
        bitmap.compress(format, quality, output);
        byte[] ret = output.toByteArray();
        IoUtils.closeQuietly(output);
        return ret;
    }

    private void shareInviteMiniProgram(Context context, ThreeStrings share, byte[] thumbData) throws Exception {
        // share.first and share.second fill the title format. share.third becomes the parentcode
        // value, so third "ab12" gives "/video/pages/invite/invite?parentcode=ab12".
        String text = context.getResources().getString(
                DialogStrings.shareTitleFormat,
                share.first,
                share.second);
        String path = "/video/pages/invite/invite?parentcode=" + share.third;
        shareMiniProgramObject(text, path, thumbData);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("CheckResult")
    public void onRequestInviteCode(ThreeStrings share) {
        final Context context = AppProperties.getInstance().getContext();
        // Same background asset read as the other invites; MiniProgramShareConsumer passes the
        // bytes to shareInviteMiniProgramSafely.
        io.reactivex.Observable.fromCallable(() -> IoUtils.readAssetBytes(context, "ic_invite_img.png"))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(new MiniProgramShareConsumer(this, context, share));
    }

    /**
     * Public entry for MiniProgramShareConsumer. sneakyThrow rethrows the original throwable
     * unchanged, so the Rx consumer needs no checked-exception handling.
     */
    public void shareInviteMiniProgramSafely(Context context, ThreeStrings share, byte[] thumbData) {
        try {
            shareInviteMiniProgram(context, share, thumbData);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestLaunchMiniProgram(NameHolder holder) {
        // A launch, not a share: it uses a new API object, and holder.getName() is the page path
        // opened inside the mini-program.
        IWXAPI api = WXAPIFactory.createWXAPI(
                AppProperties.getInstance().getContext(),
                "YOUR_WX_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = MINI_USER_NAME;
        req.path = holder.getName();
        if (AppProperties.getInstance().isTestMode()) {
            //体验版
            req.miniprogramType = 2;
        } else {
            //正式版
            req.miniprogramType = 0;
        }
        api.sendReq(req);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRequestShareMemory(ShareInfo info) {
        // Uses the same title format as the invite-code share, filled from info.first and
        // info.second.
        String title = AppProperties.getInstance().getContext().getResources().getString(
                DialogStrings.shareTitleFormat,
                info.first,
                info.second);
        // For example, shareUserId 7 and memoryId 42 give
        // "/pages/shared/shared?shareuserid=7&memoryid=42&classid=" followed by the formatted
        // class id.
        String path = "/pages/shared/shared?shareuserid=" + info.shareUserId + "&memoryid=" + info.memoryId
                + "&classid=" + UserDirNames.format(info.classId);
        Log.infoFormat("ExternalPlugin", "share memory: %s", path);
        // The thumbnail bytes arrive on the event, so no asset or image load happens here.
        shareMiniProgramObject(title, path, info.thumbData);
    }

    /**
     * Public entry for WebpageShareConsumer, with the same rethrow pattern as
     * shareInviteMiniProgramSafely.
     */
    public void shareInviteWebpageSafely(Context context, TextFields item, byte[] thumbData) {
        try {
            shareInviteWebpage(context, item, thumbData);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so it never fails at run time. Callers infer T as
        // RuntimeException, which lets checked exceptions escape undeclared. The return type
        // exists only so callers can write throw, because the method never returns.
        throw (T) thrown;
    }
}
