/*
 * Bottom sheet that lets the user pick a class, a person and a cover face for one stored group,
 * then saves the choice and reports it to a PersonActionListener. On open, onCreate does one of
 * two things. In normal mode it reads the stored group on an io thread, and showGroup fills the
 * cover, class labels and person name. For groupId -4 it shows a head image from the passed photos
 * and falls back to the account's current class. New choices come in through the public
 * loadClasses, setPhoto and setPersonId, which refresh the labels asynchronously. classId,
 * personId and parentGroupId are the shared state that confirm writes through savePerson; in the
 * -4 mode nothing is written and the ids go straight to onClickFinish.
 */
package app.person.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import app.download.EntityBiz;
import app.resource.FlagIds;
import app.resource.IdRes;
import app.biz.person.LayoutIds;
import app.resource.StringIds;
import app.fentevia.GroupDao;
import app.fentevia.GroupDataManager;
import app.fentevia.GroupMember;
import app.fentevia.GroupRelationDao;
import app.events.GroupNamedUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;

import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.share.GroupFiles;
import com.soldelix.bizgroup.share.PhotoThumbnails;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.common.storage.users.entity.EntityRelation;
import com.soldelix.tonot.common.storage.users.entity.EntityRelationDao;
import com.soldelix.tonot.common.utils.BitmapUtil;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.MessageDialog;
import com.winom.olog.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PersonClassDialog extends Dialog {
    /**
     * Id of the group being edited. The value -4 switches the dialog to a mode that reports the
     * choice without touching groupStore.
     */
    private int groupId;
    private String personId;
    /**
     * Set by loadClasses before the class names load. The person picker refuses to open while this
     * is empty.
     */
    private String classId;
    /**
     * Entity A of the class's relation. loadClassEntities fills it on the io thread, and
     * savePerson saves it as the school id.
     */
    private String parentGroupId;
    private BaseImageView headImage;
    private TextView classNameText;

    private TextView personNameText;
    private EntityRelationDao entityStore;
    private MessageDialog loadingDialog;
    /**
     * Class the group had when showGroup read it. It stays null in the -4 mode, so there any
     * loaded class clears the person.
     */
    private String lastClassId;
    private TextView confirmButton;
    private GroupDao groupStore;
    private PersonActionListener listener;

    /**
     * Set only through setPhoto. When present, savePerson writes a new cover from it.
     */
    private PhotoFeatureItem selectedPhoto;
    /**
     * Read only in the -4 branch of onCreate, which needs it non-null and non-empty.
     */
    private List<PhotoFeatureItem> photoItems;

    public PersonClassDialog(Context context, int groupId, PersonActionListener listener) {
        super(context, FlagIds.dialog_style);
        this.listener = listener;
        this.groupId = groupId;
    }

    /**
     * The constructor to use with groupId -4, since onCreate then reads photoItems.
     */
    public PersonClassDialog(Context context, int groupId, List<PhotoFeatureItem> photoItems, PersonActionListener listener) {
        this(context, groupId, listener);
        this.photoItems = photoItems;
    }

    private void onClassChooseClick(View v) {
        listener.onClickChooseClass(classId);
    }

    private void onHeadImgClick(View v) {
        listener.onClickChooseHeadImg(groupId);
    }

    private void onPersonClick(View v) {
        // The person picker is given the classId, so a class must be chosen first.
        if (TextUtils.isEmpty(classId)) {
            ToastHelper.getInstance().showShortToast(getContext(), StringIds.choose_class_first);
        } else {
            listener.onClickChoosePerson(classId, personId);
        }
    }

    /**
     * Resets only the in-dialog choice and labels. Outside the -4 mode the stored group changes
     * only when confirm runs savePerson with the null ids. lastClassId and selectedPhoto are kept.
     */
    private void onClearClick(View v) {
        classId = null;
        parentGroupId = null;
        personId = null;
        classNameText.setText(getContext().getString(StringIds.choose_class));
        personNameText.setText(getContext().getString(StringIds.choose_person));

        // group -4 finishes right away without saving
        if (groupId == -4) {
            listener.onClickFinish(parentGroupId, classId, personId);
            dismiss();
        }

    }

    @SuppressLint("CheckResult")
    private void onConfirmClick(View v) {
        // The loading dialog is shown before the branch so that both paths dismiss it.
        loadingDialog.show();
        if (groupId != -4) {
            // savePerson runs on an io thread and onSaveDone closes both dialogs on the main
            // thread. A failure hides only the loading dialog and leaves this one open.
            io.reactivex.Observable.fromCallable(() -> savePerson()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> onSaveDone(result), error -> loadingDialog.dismiss());
        } else {
            listener.onClickFinish(parentGroupId, classId, personId);
            dismiss();
            loadingDialog.dismiss();
        }
    }

    /*
	 * 加载班级的基础信息
	 */
    private List<EntityInfo> loadClassEntities() throws Exception {
        EntityRelation relation;
        List<String> ids = new ArrayList<>();
        List<EntityInfo> entities = new ArrayList<>();
        // With no type-2 relation whose entity B is this class, an empty list comes back and
        // showClassNames leaves the label unchanged.
        if (entityStore.findRelationByEntityBAndType(classId, 2) == null) {
            return entities;
        }

        relation = entityStore.findRelationByEntityB(classId);
        if (relation == null) {
            return entities;
        }

        // Side effect on the io thread: the parent id becomes the school id saved later. The ids
        // list holds parent first, class second.
        parentGroupId = relation.getEntityA();
        ids.add(relation.getEntityA());
        ids.add(classId);

        try {
            // Blocks the io thread until the first emission. A failure is printed and yields the
            // empty list.
            return (List<EntityInfo>) EntityBiz.loadEntityInfos(ids).blockingFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entities;
    }

    private void showClassNames(List<EntityInfo> entities) throws Exception {
        if (!CollectionUtils.isEmpty(entities)) {
            StringBuilder classNameBuilder = new StringBuilder();
            // Two results are joined with '|'; for example, nicknames 'North' and '3B', in that
            // order, give 'North|3B'. Any other non-empty count shows only the first nickname.
            if (entities.size() == 2) {
                classNameBuilder.append(entities.get(0).getNickname());
                classNameBuilder.append("|");
                classNameBuilder.append(entities.get(1).getNickname());
            } else {
                classNameBuilder.append(entities.get(0).getNickname());
            }
            classNameText.setText(classNameBuilder);

            // 如果班级发生改变需要重选班级中的人
            if (!Objects.equals(lastClassId, this.classId)) {
                personId = null;
                personNameText.setText(getContext().getString(StringIds.choose_person));
            }
        }
    }

    private void loadHeadImage(PhotoFeatureItem photoFeatureItem) {
        // Runs on a ThreadManager worker from setPhoto, so the face crop is made off the UI thread
        // and the display is posted back to headImage.
        Bitmap bitmap = PhotoThumbnails.getFaceBitmap(photoFeatureItem);
        headImage.post(() -> showCoverBitmap(bitmap));
    }

    private void showPersonName(List<EntityInfo> entities) throws Exception {
        // Only the first nickname is shown. An empty result keeps the previous label.
        if (entities != null && !entities.isEmpty()) {
            personNameText.setText(entities.get(0).getNickname());
        }
    }

    /**
     * The bitmap itself is the image tag, drawn as a circle.
     */
    private void showCoverBitmap(Bitmap cover) {
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.setTag(cover);
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        imageDisplayOptions.setCircle(true);
        builder.setTransformation(imageDisplayOptions);
        builder.setTarget(headImage);
        imageLoader.display(builder.build());
    }

    /**
     * Runs on an io thread. A row for groupId is expected to exist, since showGroup dismisses the
     * dialog when there is none.
     */
    private Boolean savePerson() throws Exception {
        GroupMember before = groupStore.getByGroupId(groupId);
        // The new row gets only the group, class, user and school ids, plus the cover when a photo
        // was picked.
        GroupMember group = new GroupMember();
        group.setGroupId(groupId);
        group.setClassId(this.classId);
        group.setUserId(this.personId);
        group.setSchoolId(this.parentGroupId);
        if (selectedPhoto != null) {
            String coverPath = GroupFiles.saveCover(this.selectedPhoto.getPhotoInfo(), groupId,
                    selectedPhoto.getFaceInfo(), selectedPhoto.getFaceIndex());
            group.setCoverPath(coverPath);
            // A cover picked by hand gets score 100f.
            group.setCoverScore(100f);
        }
        groupStore.save(group);

        GroupRelationDao helper = GroupDataManager.getInstance().getTaskHelper();
        // The group is reset only when it had a person and that person changed. Before 'p1' and
        // now 'p2' or null resets; before null does not. Relations are refreshed in either case.
        if (before.getUserId() != null && !Objects.equals(before.getUserId(), this.personId)) {
            helper.resetGroup(groupId);
        }
        helper.refreshGroupRelations(groupId);

        // Deletes each type-one group in state 0 whose class no longer has rows from
        // findByUserAndClass; the log calls these empty class groups.
        List<GroupMember> allClassGroup = groupStore.findTypeOneByState(0);
        for (GroupMember tempGroup : allClassGroup) {
            if (tempGroup != null) {
                List<GroupMember> tempStoreAll = groupStore.findByUserAndClass(tempGroup.getClassId());
                if (CollectionUtils.isEmpty(tempStoreAll)) {
                    Logger2.info("PersonClassDialog", "clear name remove empty classGroup classId=" + tempGroup.getClassId() + " groupId =" + tempGroup.getGroupId());
                    groupStore.deleteByGroupId(tempGroup.getGroupId());
                }
            }
        }
        // Receives the old user id, read before the save, and the new one.
        GroupNamedUtils.refreshGroup(groupId, before.getUserId(), this.personId);
        return true;
    }

    private void onSaveDone(Boolean result) throws Exception {
        // On the main thread after a successful save it refreshes relations and makes the chosen
        // class the account's current one, unless the class was cleared. Both dialogs close before
        // the listener hears the ids.
        DataCenter.getInstance().fetchRelations();
        if (!TextUtils.isEmpty(this.classId)) {
            DataCenter.getAccountStorage().setCurrentClassId(this.classId);
        }
        dismiss();
        loadingDialog.dismiss();
        listener.onClickFinish(parentGroupId, classId, personId);
    }

    private GroupMember queryGroup() throws Exception {
        return groupStore.getByGroupId(groupId);
    }

    /**
     * This is also the error path of the initial query, so a failed or missing read closes the
     * dialog.
     */
    private void showGroup(GroupMember result) throws Exception {
        if (result == null) {
            Logger2.error("PersonClassDialog", "GroupInfo: search is null groupid: " + groupId);
            dismiss();
            return;
        }

        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        // Here the stored cover path is the image tag, drawn as a circle.
        builder.setTag(result.getCoverPath());
        ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
        imageDisplayOptions.setCircle(true);
        builder.setTransformation(imageDisplayOptions);
        builder.setTarget(headImage);
        imageLoader.display(builder.build());

        // Recorded before loadClasses so that showClassNames keeps the person from setPersonId for
        // the stored class and clears it for a different one.
        lastClassId = result.getClassId();
        loadClasses(result.getClassId());
        this.setPersonId(result.getUserId());
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialog_person_class);
        Window window = getWindow();
        // Full width, pinned to the bottom of the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        headImage = (BaseImageView) findViewById(IdRes.iv_head);
        classNameText = (TextView) findViewById(IdRes.tv_class);
        personNameText = (TextView) findViewById(IdRes.tv_person);
        // Go by the wiring: the tv_clear view runs onClearClick and the tv_confirm view runs
        // onConfirmClick.
        confirmButton = (TextView) findViewById(IdRes.tv_clear);
        TextView cancelButton = (TextView) findViewById(IdRes.tv_confirm);
        confirmButton.setOnClickListener(view -> onClearClick(view));
        cancelButton.setOnClickListener(view -> onConfirmClick(view));
        classNameText.setOnClickListener(view -> onClassChooseClick(view));
        personNameText.setOnClickListener(view -> onPersonClick(view));
        headImage.setOnClickListener(view -> onHeadImgClick(view));
        // The stores are fetched here, so loadClasses and the save path need onCreate to have run.
        groupStore = GroupDataManager.getInstance().getFeatureHelper();
		entityStore = DataCenter.getAccountStorage().getEntityRelationDao();

        if (loadingDialog == null) {
            loadingDialog = new MessageDialog(this.getContext());
        }
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);

        // In the -4 mode the clear button also finishes, as onClearClick does there.
        confirmButton.setText(groupId == -4 ? StringIds.clear_and_finish : StringIds.clear);

        // group -4: show the first photo that has a path, else the thumbnail data of the first photo
        if (groupId == -4) {
            boolean canShowHeadImg = false;
            // Example: for photos [no path, path with type 0, path with type 1], the second
            // photo's face bitmap is shown. If no photo has a path, the first photo's thumbnail
            // bytes are decoded, which needs a non-empty list.
            for (PhotoFeatureItem photo : photoItems) {
                if (photo.getPhotoInfo().getPath() == null) {
                    continue;
                }
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                Object tag = photo.getPhotoInfo().getType() == 0 ? PhotoThumbnails.getFaceBitmap(photo) : photo.getPhotoInfo().getThumb();
                builder.setTag(tag);
                ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
                imageDisplayOptions.setCircle(true);
                builder.setTransformation(imageDisplayOptions);
                builder.setTarget(headImage);
                imageLoader.display(builder.build());
                canShowHeadImg = true;
                break;
            }
            if (!canShowHeadImg) {
                Bitmap thumbnail = BitmapUtil.decodeFileBytes(photoItems.get(0).getPhotoInfo().getThumbData());
                ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
                DisplayOptions.Builder builder = new DisplayOptions.Builder();
                builder.setTag(thumbnail);
                ImageDisplayOptions imageDisplayOptions = new ImageDisplayOptions();
                imageDisplayOptions.setCircle(true);
                builder.setTransformation(imageDisplayOptions);
                builder.setTarget(headImage);
                imageLoader.display(builder.build());
            }
            // An empty id makes loadClasses fall back to the account's current class.
            loadClasses("");
            return;
        }

        // Normal mode: the stored group is read off the main thread and the views are filled on
        // it. An error is handled like a missing group.
        io.reactivex.Observable.fromCallable(() -> queryGroup()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(result -> showGroup(result), error -> showGroup(null));
    }

    @SuppressLint("CheckResult")
    public void loadClasses(String newClassId) {
        // An empty argument means the account's current class. If that is empty too, classId and
        // the labels stay as they were.
        if (TextUtils.isEmpty(newClassId)) {
			String classId = DataCenter.getAccountStorage().getCurrentClassId();
            if (TextUtils.isEmpty(classId)) {
                return;
            }
            this.classId = classId;
        } else {
            this.classId = newClassId;
        }
        // classId is set before the async load so that loadClassEntities reads the new value.
        io.reactivex.Observable.fromCallable(() -> loadClassEntities()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(entities -> showClassNames(entities));
    }

    @SuppressLint("CheckResult")
    public void setPhoto(PhotoFeatureItem photoItem) {
        // Kept for savePerson, while the face bitmap is decoded on a worker thread.
        this.selectedPhoto = photoItem;
        ThreadManager.getInstance().execute(() -> loadHeadImage(photoItem));
    }

    @SuppressLint("CheckResult")
    public void setPersonId(String personId) {
        // The id is stored even when empty, so an empty id clears the saved person but leaves the
        // old name on screen.
        this.personId = personId;
        if (TextUtils.isEmpty(personId)) {
            return;
        }
        EntityBiz.loadEntityInfos(Collections.singletonList(this.personId))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(entityInfos -> showPersonName(entityInfos));
    }

    /**
     * The three choose callbacks pass current values to the host. onClickFinish gets the final ids
     * after a save, or at once in the -4 mode.
     */
    public interface PersonActionListener {
        void onClickChooseClass(String classId);

        void onClickChooseHeadImg(int groupId);

        void onClickChoosePerson(String classId, String personId);

        void onClickFinish(String parentGroupId, String classId, String personId);
    }
}
