package com.soldelix.bizteacher.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.launcher.ARouter;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.soldelix.bizgroup.storage.GroupRelationInfo;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.bizteacher.ui.group.home.HomeFragment;
import com.soldelix.memory.R;
import com.soldelix.tonot.common.TestBackend;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.FileUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.TypedItemList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.util.AppProperties;

/** Test set-up for the teacher screens: a signed-in teacher with classes and children on the backend. */
public final class TeacherFixture {
    private TeacherFixture() {
    }

    /** Signs a teacher of a new school in, creates the classes, brings them to the device; the first is current. */
    public static List<String> teacherWithClasses(String... classNames) {
        TestBackend.get();
        AppProperties.init(RuntimeEnvironment.getApplication(), "test");
        String schoolId = TestBackend.get().createSchool("Oak School", "1 Oak Road", "555-0199");
        TestBackend.signInTeacher(schoolId, "Ms Wu");
        List<String> ids = new ArrayList<>();
        EntityService service = RetrofitClient.instance().createApiService(EntityService.class);
        for (String name : classNames) {
            ids.add(service.createClass(new EntityService.CreateClassRequest(name, schoolId)).blockingFirst().data.id);
        }
        DataCenter.getInstance().refreshRelations();
        DataCenter.getAccountStorage().setCurrentEntityId(ids.get(0));
        return ids;
    }

    /** Adds children to a class on the backend and brings them to the device; returns their ids. */
    public static List<String> addChildren(String classId, String... names) {
        List<String> ids = new ArrayList<>();
        for (EntityService.AddChildItem item : RetrofitClient.instance().createApiService(EntityService.class)
                .addChild(new EntityService.AddChildRequest(classId, names)).blockingFirst().data) {
            ids.add(item.id);
        }
        DataCenter.getInstance().refreshRelations();
        return ids;
    }

    /** A real JPEG on the device with one face, stored in t_photo. */
    public static PhotoInfo photo(String name, long time) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(name.hashCode() & 0xff, 80, 120));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.write(name.getBytes("UTF-8")); // after the image's end: each file its own md5
        }
        PhotoInfo info = new PhotoInfo();
        info.setMd5(FileUtils.getFileMd5(file));
        info.setPath(file.getAbsolutePath());
        info.setState(0);
        info.setType(0);
        info.setFaceCount(1);
        info.setWidth(64);
        info.setHeight(48);
        info.setTime(time);
        info.setCreateTime(time);
        StorageManager.getInstance().getPhotoDao().insert(info);
        return info;
    }

    /** The device's camera app adds the JPEG to the device's media store, which takes its size and time from the file. */
    public static void devicePhoto(File jpeg) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, jpeg.getAbsolutePath());
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** Puts a face of the photo into the group (t_group_relation). */
    public static void face(PhotoInfo photo, int groupId, int faceIndex) {
        GroupRelationInfo face = new GroupRelationInfo();
        face.setMd5(photo.getMd5());
        face.setGroupId(groupId);
        face.setFaceIndex(faceIndex);
        face.setCreateTime(photo.getCreateTime());
        GroupDataManager.getInstance().getTaskHelper().insert(face);
    }

    /** A face group (t_group), named after the child when userId is given. */
    public static void group(int groupId, String userId, String classId) {
        GroupMember member = new GroupMember();
        member.setGroupId(groupId);
        member.setType(0);
        member.setState(0);
        member.setCreateTime(System.currentTimeMillis());
        if (userId != null) {
            member.setUserId(userId);
            member.setClassId(classId);
        }
        GroupDataManager.getInstance().getFeatureHelper().insert(member);
    }

    /** Navigates the route from a host activity as its callers do, and returns the intent it started. */
    public static Intent route(String path, Consumer<Postcard> extras) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Postcard postcard = ARouter.getInstance().build(path);
        if (extras != null) {
            extras.accept(postcard);
        }
        postcard.navigation(host, 1);
        Intent intent = shadowOf(host).getNextStartedActivity();
        shadowOf(host).getNextStartedActivityForResult(); // the same start, off the results queue
        if (intent == null) {
            throw new AssertionError("route " + path + " started nothing");
        }
        return intent;
    }

    /** A device on Wi-Fi with room in its own folders (data and external files), whose downloader is started as the manifest starts it. */
    public static void downloadsOnWifi() {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.soldelix.memory.com.liulishuo.okdownload");
        ShadowStatFs.registerStats(app.getDataDir(), 1000, 1000, 1000);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null).getParentFile(), 1000, 1000, 1000);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A package as the backend serves it: zipped files, given as name, content, name, content... */
    public static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Signs the teacher out once the app's workers (ThreadManager) have run what the screens handed them: a
     * backend call of theirs made after the sign-out goes out without a login, and the lost-login answer
     * (ForceOfflineReceiver) would log out the teacher of the test that runs next in this process.
     */
    public static void signOut() {
        awaitWorkers();
        DataCenter.getInstance().clearAccount();
    }

    /** Waits until the app's worker pools have nothing running or queued. */
    public static void awaitWorkers() {
        List<ThreadPoolExecutor> workers = new ArrayList<>();
        for (String name : new String[]{"poolExecutor", "singleExecutor", "scheduledExecutor"}) {
            try {
                Field field = ThreadManager.class.getDeclaredField(name);
                field.setAccessible(true);
                workers.add((ThreadPoolExecutor) field.get(ThreadManager.getInstance()));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        await(() -> workers.stream().allMatch(w -> w.getActiveCount() == 0 && w.getQueue().isEmpty()));
    }

    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen's toolbar button that reads the text, or null while the toolbar has none. */
    public static View toolbarButton(Activity activity, String text) {
        ViewGroup toolbar = activity.findViewById(R.id.appbar);
        for (int i = 0; toolbar != null && i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }

    /** The view of the home screen's first tab page of the given kind, once the tab shows it. */
    public static View homeTabPage(FragmentActivity home, Class<? extends Fragment> kind) {
        HomeFragment tab = (HomeFragment) home.getSupportFragmentManager().findFragmentByTag("0");
        List<View> found = new ArrayList<>();
        await(() -> {
            for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                if (kind.isInstance(page) && page.getView() != null) {
                    found.add(page.getView());
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /** Lays a list out so that its rows exist, and returns the row at the position. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no row " + position + " of " + list.getAdapter().getItemCount());
        }
        return holder.itemView;
    }

    /** The items of a typed list's adapter that are of the given kind, in their order. */
    public static <T> List<T> items(RecyclerView list, Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (Object item : ((TypedItemList) list.getAdapter()).getItems()) {
            if (kind.isInstance(item)) {
                found.add(kind.cast(item));
            }
        }
        return found;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
