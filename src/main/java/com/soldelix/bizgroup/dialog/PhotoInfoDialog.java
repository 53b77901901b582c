/*
 * Bottom sheet that shows a photo's tags and details. onCreate fills the labels only when the
 * SingleImageItem and its photo info are present. Tags go to a horizontal list, and the size line
 * reads the length of the file at the photo's path.
 */
package com.soldelix.bizgroup.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.memory.R;
import com.soldelix.bizgroup.adapter.StringImageAdapter;
import com.soldelix.bizgroup.widget.SingleImageItem;

import java.io.File;
import java.util.Calendar;

public class PhotoInfoDialog extends Dialog {
    private SingleImageItem photoItem;
    private StringImageAdapter adapter;

    public PhotoInfoDialog(Context context, SingleImageItem info) {
        super(context, R.style.FullScreenDialog);
        this.photoItem = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_photo_info_dialog);
        Window window = getWindow();
        // Full width with wrapped height.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        TextView tagTitley = (TextView) findViewById(R.id.text_tag_title);
        RecyclerView tagList = (RecyclerView) findViewById(R.id.rv_photo_items);
        TextView photoStatus = (TextView) findViewById(R.id.text_photo_status);
        TextView publishType = (TextView) findViewById(R.id.text_publish_type);
        TextView photoDate = (TextView) findViewById(R.id.text_photo_date);
        TextView photoSize = (TextView) findViewById(R.id.text_photo_size);
        // With a null item or null photo info, the layout is shown with no values filled in.
        if (!(photoItem == null || photoItem.getPhotoInfo() == null)) {
            // The tag list gets no layout manager or adapter when there are no tags.
            if (photoItem.getTags() == null || photoItem.getTags().size() == 0) {
                //没有标签就隐藏
                tagTitley.setVisibility(View.GONE);
            } else {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                tagList.setLayoutManager(layoutManager);
                adapter = new StringImageAdapter(photoItem.getTags());
                tagList.setAdapter(adapter);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(photoItem.getPhotoInfo().getTime());
            // The size line is written only for a non-empty path. File.length() returns 0 for a
            // missing file, so that case shows the dimensions followed by a formatted zero size.
            if (!TextUtils.isEmpty(photoItem.getPhotoInfo().getPath())) {
                File file = new File(photoItem.getPhotoInfo().getPath());
                String size = photoItem.getPhotoInfo().getWidth() + "*" + photoItem.getPhotoInfo().getHeight();
                photoSize.setText(size + " " + Formatter.formatFileSize(getContext(), file.length()));
            }
            // State 0 is pending, 1 is success and 2 is failed. Any other value leaves the label
            // blank.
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
            // Publish type 1 shows published and 0 shows unpublished. Anything else shows the
            // third string.
            if (photoItem.getPublishType() == 1) {
                publishType.setText(getContext().getString(R.string.publish_type_published));
            } else if (photoItem.getPublishType() == 0) {
                publishType.setText(getContext().getString(R.string.publish_type_unpublished));
            } else {
                publishType.setText(getContext().getString(R.string.publish_type_other));
            }
            // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is zero-based, which is
            // why 1 is added.
            photoDate.setText(getContext().getString(R.string.photo_date_format, calendar.get(1), Integer.valueOf(calendar.get(2) + 1), Integer.valueOf(calendar.get(5))));
        }
    }
}
