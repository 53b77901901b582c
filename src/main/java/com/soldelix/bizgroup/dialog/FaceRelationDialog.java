/*
 * Bottom sheet that shows a photo's related faces and its details. The constructor copies the
 * given faces into faceItems. onCreate drops faces of type 1 and 4, binds the rest to a horizontal
 * list, and fills the state, publish type, date and size labels from the SingleImageItem. Tapping
 * a face opens a routed screen for that face's group and passes group_id.
 */
package com.soldelix.bizgroup.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.memory.R;
import com.soldelix.bizgroup.adapter.PublishFaceAdapter;
import com.soldelix.bizgroup.model.FaceRelationItem;
import com.soldelix.bizgroup.share.ResultChecker;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizgroup.widget.SingleImageItem;
import com.soldelix.tonot.common.utils.CollectionUtils;

import com.alibaba.android.arouter.launcher.ARouter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FaceRelationDialog extends Dialog {
    /**
     * Created only when faceItems is non-empty in onCreate.
     */
    private PublishFaceAdapter faceAdapter;
    private SingleImageItem photoItem;
    /**
     * The dialog's own list, so removing entries in onCreate does not change the caller's list.
     * The adapter is built on this list, and click positions are read against it.
     */
    private List<FaceRelationItem> faceItems = new ArrayList<>();

    public FaceRelationDialog(Context context, SingleImageItem info, List<FaceRelationItem> faceRelationItemList) {
        super(context, R.style.FullScreenDialog);
        this.photoItem = info;
        faceItems.clear();
        faceItems.addAll(faceRelationItemList);
    }

    /**
     * The route depends on ResultChecker.isSuccessCode(groupId): true opens /biz/unrecognized and
     * false opens /biz/editList. Both routes receive groupId as the int extra group_id.
     */
    private void onFaceClick(BaseQuickAdapter adapter, View v, int position) {
        FaceRelationItem item = faceItems.get(position);
        int groupId = item.getGroupId();
        if (ResultChecker.isSuccessCode(groupId)) {
            ARouter.getInstance().build("/biz/unrecognized").withInt("group_id", groupId).navigation(getContext());
        } else {
            ARouter.getInstance().build("/biz/editList").withInt("group_id", groupId).navigation(getContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_info_dialog);
        Window window = getWindow();
        // Full width, wrapped height, anchored to the bottom of the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        TextView tagTitley = (TextView) findViewById(R.id.text_tag_title);
        RecyclerView faceList = (RecyclerView) findViewById(R.id.rv_photo_items);
        TextView photoStatus = (TextView) findViewById(R.id.text_photo_status);
        TextView publishType = (TextView) findViewById(R.id.text_publish_type);
        TextView photoDate = (TextView) findViewById(R.id.text_photo_date);
        TextView photoSize = (TextView) findViewById(R.id.text_photo_size);
        if (!CollectionUtils.isEmpty(faceItems)) {
            // Drop faces of type 1 and 4 from the list
            Iterator<FaceRelationItem> it = faceItems.iterator();
            // Iterator.remove is used because removing through the list during iteration would
            // throw ConcurrentModificationException.
            while (it.hasNext()) {
                int relationType = it.next().getType();
                if (1 == relationType
                        || 4 == relationType) {
                    it.remove();
                }
            }
            // The layout manager and adapter are set only when the input list was non-empty. If
            // filtering removes every face, the adapter still receives the now-empty list.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            faceList.setLayoutManager(layoutManager);
            faceAdapter = new PublishFaceAdapter(faceItems);
            faceAdapter.setOnItemClickListener((adapter, v, position) -> onFaceClick(adapter, v, position));
            faceList.setAdapter(faceAdapter);
            faceAdapter.notifyDataSetChanged();
        }
        // The tag heading is hidden but keeps its space, because INVISIBLE is used rather than
        // GONE.
        tagTitley.setVisibility(View.INVISIBLE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(photoItem.getPhotoInfo().getTime());
        // States 0, 1 and 2 map to the pending, success and failed strings. Any other state clears
        // the label.
        switch (photoItem.getPhotoInfo().getState()) {
            case 0:
                photoStatus.setText(getContext().getString(R.string.photo_state_pending));
                break;
            case 1:
                photoStatus.setText(getContext().getString(R.string.photo_state_success));
                break;
            case 2:
                photoStatus.setText(getContext().getString(R.string.photo_state_failed));
                break;
            default:
                photoStatus.setText("");
                break;
        }
        // Publish type 1 shows published and 0 shows unpublished. Every other value shows the
        // third string.
        if (photoItem.getPublishType() == 1) {
            publishType.setText(getContext().getString(R.string.publish_type_published));
        } else if (photoItem.getPublishType() == 0) {
            publishType.setText(getContext().getString(R.string.publish_type_unpublished));
        } else {
            publishType.setText(getContext().getString(R.string.publish_type_other));
        }
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH counts from 0, so a
        // MONTH of 2 is shown as 3.
        photoDate.setText(getContext().getString(R.string.photo_date_format, calendar.get(1), Integer.valueOf(calendar.get(2) + 1), Integer.valueOf(calendar.get(5))));

        PhotoInfo photoInfo = photoItem.getPhotoInfo();
        if (null != photoInfo) {
            // Locale.ENGLISH keeps the digits in ASCII. For example, width 1920 and height 1080
            // give "1920*1080 " followed by the readable size from Formatter.formatFileSize.
            photoSize.setText(String.format(Locale.ENGLISH, "%d*%d %s", photoInfo.getWidth(), photoInfo.getHeight(), Formatter.formatFileSize(getContext(), photoInfo.getSize())));
        }
    }
}
