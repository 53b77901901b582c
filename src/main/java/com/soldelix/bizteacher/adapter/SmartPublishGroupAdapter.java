/*
 * Binds each smart-publish group row: title, name (a fixed collection title for collection items),
 * description, select-all and group-select icons, a divider between groups, a round avatar, a
 * media area and an EditLayout for typed or voice input. Type 0 rows nest a
 * SmartPublishChildAdapter over the item's own photo and selected lists, and checking a photo
 * edits the selected list in place. Other types show one cover that opens a video preview route.
 * Payload "payloads" refreshes only the editor text, while any other string payload redraws the
 * icons and rebuilds the media area. selectedPosition is passed to every editor bind and reset to
 * -1 after any photo-grid click.
 */
package com.soldelix.bizteacher.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizteacher.model.SmartPublishItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EditLayout;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.util.AppUtils;

import java.util.List;

/**
 * Intro:
 * 智能发布适配器
 */
public class SmartPublishGroupAdapter extends BaseQuickAdapter<SmartPublishItem, BaseViewHolder> {

    /**
     * onClickImage receives the photo index first, then the group row position.
     */
    public interface GroupActionListener {
        void onSelect();
        void onAddImage(int position);
        void onClickImage(int index, int position);
        void onAudioStart(int position);
        void onAudioEnd();
        void onGoneAudio();
    }

    /**
     * Every call site checks this field for null, so it may be left unset.
     */
    public GroupActionListener listener;
    private int selectedPosition;
    private int thumbSize = AppUtils.dpToPx(28.0f);

    public SmartPublishGroupAdapter(List<SmartPublishItem> data) {
        super(ResourceIds.groupLayout, data);
    }

    /**
     * position is the photo's index inside this group, and index is the group row in this adapter.
     */
    private void onChildClick(BaseViewHolder helper, SmartPublishItem item, SmartPublishChildAdapter adapter, BaseQuickAdapter adapter1, View view, int position) {
        int index = helper.getAdapterPosition();
        // -1 is NO_POSITION; a tap on a row that is being removed is ignored.
        if(-1 == index) return;
        // 选择图片
        if(view.getId() == IdRes.selectIcon) {
            // Unchecking always clears selectAll. Checking sets it only when the selected count
            // reaches the photo count, as when the third of 3 photos is checked. The group row
            // gets "count" on every uncheck and on a check that completes the set.
            if(item.getmSelectPhotoInfos().contains(item.getPhotoInfos().get(position))) {
                item.getmSelectPhotoInfos().remove(item.getPhotoInfos().get(position));
                item.setSelectAll(false);
                // 更新view
                notifyItemChanged(index, "count");
            }
            else {
                item.getmSelectPhotoInfos().add(item.getPhotoInfos().get(position));
                if(item.getmSelectPhotoInfos().size() == item.getPhotoInfos().size()) {
                    item.setSelectAll(true);

                    notifyItemChanged(index, "count");
                }
            }
            // 更新view
            adapter.notifyItemChanged(position, "count");
            // The child cell was just sent "count" so its check icon redraws. onSelect then
            // reports that the selection changed.
            if(null != this.listener) this.listener.onSelect();
        }
        // 添加照片
        else if(view.getId() == IdRes.addImage) {
            if(null != this.listener) this.listener.onAddImage(index);
        }
        // 预览照片
        else if(view.getId() == IdRes.coverImage) {
            if(null != this.listener) this.listener.onClickImage(position, index);
        }
        // Runs after every branch, so the next editor binds receive -1.
        this.selectedPosition = -1;
    }

    /**
     * Sends the first photo's info and the screen width. bindPhotoArea attaches this handler only
     * after checking that the info exists.
     */
    private void previewVideo(SmartPublishItem item, View view) {
        ARouter.getInstance().build("/appcommon/previewVideo")
                .withParcelable("item", item.getPhotoInfos().get(0).getPhotoInfo())
                .withInt("width", AppUtils.getScreenWidth())
                .navigation(this.mContext);
    }

    private void bindPhotoArea(BaseViewHolder helper, SmartPublishItem item) {
        RecyclerView photoList = helper.getView(IdRes.videoList);
        // Turning off nested scrolling keeps the inner grid from scrolling on its own inside the
        // outer list.
        photoList.setNestedScrollingEnabled(false);
        FrameLayout videoContainer = helper.getView(IdRes.videoContainer);
        // 多张照片
        if(item.getType() == 0) {
            photoList.setVisibility(View.VISIBLE);
            videoContainer.setVisibility(View.GONE);

            photoList.setLayoutManager(new GridLayoutManager(this.mContext, 3));
            photoList.setFocusableInTouchMode(false);
            // A new child adapter is built on each bind. It holds the item's own lists, so a child
            // selection changes the item directly.
            SmartPublishChildAdapter adapter = new SmartPublishChildAdapter(item.getPhotoInfos(), item.getmSelectPhotoInfos());
            // The lambda captures this bind's holder and item, which stay matched because the
            // adapter is rebuilt on every bind.
            adapter.setOnItemChildClickListener((baseQuickAdapter, view, i) -> onChildClick(helper, item, adapter, baseQuickAdapter, view, i));
            photoList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        // 视频或者单张照片
        else {
            photoList.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            // With no photos, or no info on the first one, the container stays visible with the
            // placeholder cover and no click listener.
            videoContainer.setOnClickListener(null);
            // The placeholder is set before the checks, so a recycled row never shows the previous
            // row's cover.
            helper.setImageResource(IdRes.videoCover, DrawableIds.videoPlaceholder);
            if(CollectionUtils.isEmpty(item.getPhotoInfos())) return;
            if(null == item.getPhotoInfos().get(0).getPhotoInfo()) return;
            videoContainer.setOnClickListener((view) -> previewVideo(item, view));
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder options = new DisplayOptions.Builder();
            options.setTag(item.getPhotoInfos().get(0).getPhotoInfo().getThumb());
            options.setPlaceholderResId(DrawableIds.videoPlaceholder);
            ImageDisplayOptions displayOptions = new ImageDisplayOptions();
            displayOptions.setRadius(10.0f);
            options.setTransformation(displayOptions);
            options.setTarget(helper.getView(IdRes.videoCover));
            imageLoader.display(options.build());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void convert(BaseViewHolder helper, SmartPublishItem item) {
        // 设置标题
        helper.setText(IdRes.titleText, TextUtils.isEmpty(item.getTitle()) ? "" : item.getTitle());
        // 判断是个人还是班级
        if(item.isCollection()) {
            helper.setText(IdRes.nameText, AppUtils.getString(StringIds.collectionTitle));
        }
        else {
            helper.setText(IdRes.nameText, TextUtils.isEmpty(item.getClassOrPerson()) ? "" : item.getClassOrPerson());
        }
        helper.setText(IdRes.descText, TextUtils.isEmpty(item.getDesc()) ? "" : item.getDesc());
        helper.setImageResource(IdRes.selectAllIcon, item.isSelectAll() ? DrawableIds.checkedIcon : DrawableIds.uncheckedIcon);
        helper.setImageResource(IdRes.selectGroupIcon, item.isSelectGroupAll() ? DrawableIds.checkedIcon : DrawableIds.uncheckedIcon);
        // The first row always shows the divider. Later rows show it only when their groupId
        // differs from the previous row's: groups A, A, B put dividers on rows 0 and 2.
        if(helper.getAdapterPosition() == 0) {
            // 第一个显示分隔符
            helper.setGone(IdRes.divider, true);
        }
        else {
            int index = helper.getAdapterPosition() - 1;
            // If the previous index is out of range, the divider's visibility is left as it was.
            if(index >= 0 && index < this.getData().size()) {
                // 不同组显示分隔符
                if(item.getGroupId() != mData.get(index).getGroupId()) {
                    helper.setGone(IdRes.divider, true);
                }
                // 同一组隐藏分隔符
                else {
                    helper.setGone(IdRes.divider, false);
                }
            }
        }
        // The avatar is loaded only when a path is present; otherwise it is cleared.
        if(!TextUtils.isEmpty(item.getPath())) {
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder options = new DisplayOptions.Builder();
            options.setTag(item.getPath());
            options.setWidth(thumbSize);
            options.setHeight(thumbSize);
            ImageDisplayOptions displayOptions = new ImageDisplayOptions();
            displayOptions.setRadius(30.0f);
            options.setTransformation(displayOptions);
            options.setTarget(helper.getView(IdRes.coverImage));
            imageLoader.display(options.build());
        }
        else {
            helper.setImageDrawable(IdRes.coverImage, null);
        }
        // 全选
        helper.addOnClickListener(IdRes.selectAllIcon);
        // 全组选
        helper.addOnClickListener(IdRes.selectGroupIcon);
        // 照片列表
        bindPhotoArea(helper, item);
        // 语音输入
        EditLayout editLayout = helper.getView(IdRes.editLayout);
        // A new listener is set on each bind and captures this item and holder.
        editLayout.setOnEditListener(new EditLayout.OnEditListener() {
            @Override
            public void onTextChanged2(String text) {
                // Text goes straight into the item, so it survives view recycling.
                item.setContent(text);
            }

            @Override
            public void onClear() {
                if(null != listener) {
                    listener.onAudioEnd();
                }
                // onAudioEnd is reported first. Clearing then runs 200ms later and reads the
                // holder's position at that moment.
                editLayout.postDelayed(() -> clearContent(item, helper), 200);
            }

            @Override
            public void onTextAreaClick() {
                if(null != listener) {
                    listener.onAudioStart(helper.getAdapterPosition());
                }
            }

            @Override
            public void onCancel() {
                // Copies this row's content into every item and refreshes each editor with the
                // "payloads" payload. This row then becomes selectedPosition, and the clear tip is
                // shown.
                for(int i = 0; i < mData.size(); i++) {
                    mData.get(i).setContent(item.getContent());
                    notifyItemChanged(i, "payloads");
                }
                selectedPosition = helper.getAdapterPosition();
                ToastHelper.getInstance().showShortToast(mContext, StringIds.clearTip);
            }

            @Override
            public void onGoneAudio() {
                if(null != listener) {
                    listener.onGoneAudio();
                }
            }
        });
        editLayout.bindData(helper.getAdapterPosition(), selectedPosition, item.getContent());
    }

    private void clearContent(SmartPublishItem item, BaseViewHolder helper) {
        item.setContent("");
        // Only the editor text of this row is refreshed.
        notifyItemChanged(helper.getAdapterPosition(), "payloads");
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, SmartPublishItem item, List<Object> payloads) {
        if (!CollectionUtils.isEmpty(payloads)) {
            // Only the first payload is read, and it must be a String. "count", or any other
            // value, redraws the icons and rebuilds the media area but leaves the title, name and
            // avatar untouched.
            String payload = (String) payloads.get(0);
            if (TextUtils.equals(payload, "payloads")) {
                EditLayout editLayout = (EditLayout)helper.getView(IdRes.editLayout);
                editLayout.setContent(item.getContent());
            }
            else {
                helper.setImageResource(IdRes.selectAllIcon, item.isSelectAll() ? DrawableIds.checkedIcon : DrawableIds.uncheckedIcon);
                helper.setImageResource(IdRes.selectGroupIcon, item.isSelectGroupAll() ? DrawableIds.checkedIcon : DrawableIds.uncheckedIcon);
                bindPhotoArea(helper, item);
            }
        }
    }

    /**
     * Takes effect when rows next bind their editors.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setListener(GroupActionListener listener) {
        this.listener = listener;
    }
}
