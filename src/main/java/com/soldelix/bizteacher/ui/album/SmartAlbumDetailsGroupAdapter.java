/*
 * Binds smart album groups into rows, each with a title, a description, a select-all icon, a
 * nested three-column photo grid and a text edit area. Clicks in the grid and actions in the edit
 * area change the row's SmartAlbumItem, refresh the row with a string payload, and are passed to
 * the optional listener. convertPayloads reads those payloads to redraw only part of a row instead
 * of running the full convert. editingPosition is shared by all rows and given to each row's edit
 * area on a full bind.
 */
package com.soldelix.bizteacher.ui.album;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizteacher.model.SmartAlbumItem;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.EditLayout;

import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.List;

public class SmartAlbumDetailsGroupAdapter extends BaseQuickAdapter<SmartAlbumItem, BaseViewHolder> {

    /**
     * Adapter position recorded by onCancel or setEditingPosition; it starts at 0 and is passed to
     * every row's EditLayout.bindData next to that row's own position.
     */
    private int editingPosition;

    /**
     * May be null: every callback site checks it first, so without a listener the model changes
     * and refreshes still happen.
     */
    public SmartAlbumActionListener listener;

    public interface SmartAlbumActionListener {
        void onAddPhotoClick(int position);

        void onAudioEnd();

        void onAudioStart(int position);

        void onEffectClick(int effectIndex, int position, List<PhotoFeatureItem> photos, int groupId, String title);

        void onGoneAudio();

        void onPhotoItemClick(int position, List<PhotoFeatureItem> photos, int groupId);

        void onPhotosDeleted();

        void onSelectAllChanged();
    }

    public SmartAlbumDetailsGroupAdapter(List<SmartAlbumItem> data) {
        super(ResourceIds.itemSmartAlbumGroup, data);
    }

    /**
     * Flips the flag and refreshes with the "count" payload, which makes convertPayloads redraw
     * only the select-all icon and leaves the photo grid as it is.
     */
    private void toggleSelectAll(SmartAlbumItem item, BaseViewHolder helper, View view) {
        item.setSelectAll(!item.isSelectAll());
        notifyItemChanged(helper.getAdapterPosition(), "count");
        SmartAlbumActionListener smartAlbumActionListener = this.listener;
        if (smartAlbumActionListener != null) {
            smartAlbumActionListener.onSelectAllChanged();
        }
    }

    /**
     * position is the cell index inside the nested grid, while helper.getAdapterPosition() is this
     * group's row in the outer list.
     */
    private void onChildItemClick(SmartAlbumItem item, BaseViewHolder helper, BaseQuickAdapter adapter, View view, int position) {
        if (view.getId() == IdRes.iv_icon) {
            // Removes the photo from the list the child adapter was built on; the "delete" payload
            // then rebuilds the grid through bindPhotos.
            item.getPhotoInfos().remove(item.getPhotoInfos().get(position));
            notifyItemChanged(helper.getAdapterPosition(), "delete");
            SmartAlbumActionListener smartAlbumActionListener = this.listener;
            if (smartAlbumActionListener != null) {
                smartAlbumActionListener.onPhotosDeleted();
            }
        } else if (view.getId() == IdRes.iv_action) {
            SmartAlbumActionListener smartAlbumActionListener = this.listener;
            if (smartAlbumActionListener != null) {
                // The first cell is the "add photo" entry
                if (position == 0) {
                    smartAlbumActionListener.onAddPhotoClick(helper.getAdapterPosition());
                } else {
                    smartAlbumActionListener.onPhotoItemClick(helper.getAdapterPosition(), item.getPhotoInfos(), item.getGroupid());
                }
            }
        } else if (view.getId() == IdRes.iv_cover) {
            SmartAlbumActionListener smartAlbumActionListener = this.listener;
            if (smartAlbumActionListener != null) {
                // The tapped cell's index is passed as effectIndex, next to the outer row
                // position, the photo list, the group id and the title.
                smartAlbumActionListener.onEffectClick(position, helper.getAdapterPosition(), item.getPhotoInfos(), item.getGroupid(), item.getTitle());
            }
        }
    }

    /**
     * Builds a new child adapter on each call, directly over item.getPhotoInfos(), so list changes
     * show after the next call. Nested scrolling is off so the grid moves with the outer list.
     */
    private void bindPhotos(final BaseViewHolder helper, final SmartAlbumItem item) {
        RecyclerView recyclerView = (RecyclerView) helper.getView(IdRes.photoRecyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this.mContext, 3));
        recyclerView.setFocusableInTouchMode(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        SmartAlbumChildAdapter childAdapter = new SmartAlbumChildAdapter(item.getPhotoInfos(), item.getEffectItem());
        childAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public final void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                SmartAlbumDetailsGroupAdapter.this.onChildItemClick(item, helper, baseQuickAdapter, view, position);
            }
        });
        recyclerView.setAdapter(childAdapter);
        childAdapter.notifyDataSetChanged();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void convert(BaseViewHolder helper, final SmartAlbumItem item) {
        // A null or empty title or description is shown as an empty string.
        helper.setText(IdRes.titleText, TextUtils.isEmpty(item.getTitle()) ? "" : item.getTitle());
        helper.setText(IdRes.descText, !TextUtils.isEmpty(item.getDesc()) ? item.getDesc() : "");
        ImageView ivSelect = (ImageView) helper.getView(IdRes.selectAllImage);
        if (item.isSelectAll()) {
            ivSelect.setImageResource(DrawableIds.selectAllChecked);
        } else {
            ivSelect.setImageResource(DrawableIds.selectAllUnchecked);
        }
        // The click listener is set again on each bind, so it always captures the item and holder
        // of this bind.
        ivSelect.setOnClickListener(view -> toggleSelectAll(item, helper, view));
        bindPhotos(helper, item);
        final EditLayout editLayout = (EditLayout) helper.getView(IdRes.editLayout);
        editLayout.setOnEditListener(new EditLayout.OnEditListener() {
            @Override
            public void onTextChanged2(String newContent) {
                item.setContent(newContent);
            }

            @Override
            public void onClear() {
                if (SmartAlbumDetailsGroupAdapter.this.listener != null) {
                    SmartAlbumDetailsGroupAdapter.this.listener.onAudioEnd();
                }
                // onAudioEnd is called first; the content is cleared and the row refreshed 200 ms
                // later.
                editLayout.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        clearContent(item, helper);
                    }
                }, 200L);
            }

            private void clearContent(SmartAlbumItem item, BaseViewHolder helper) {
                item.setContent("");
                SmartAlbumDetailsGroupAdapter.this.notifyItemChanged(helper.getAdapterPosition(), "payloads");
            }

            @Override
            public void onTextAreaClick() {
                if (SmartAlbumDetailsGroupAdapter.this.listener != null) {
                    // Reports one less than the adapter position, e.g. row 3 is reported as 2.
                    SmartAlbumDetailsGroupAdapter.this.listener.onAudioStart(helper.getAdapterPosition() - 1);
                }
            }

            @Override
            public void onCancel() {
                // Copies this item's content to every item
                for (int i = 0; i < SmartAlbumDetailsGroupAdapter.this.mData.size(); i++) {
                    SmartAlbumDetailsGroupAdapter.this.mData.get(i).setContent(item.getContent());
                    // mData indices do not count header rows, so the header count is added; with
                    // one header, data index 0 is refreshed at adapter position 1. The "edit"
                    // payload only resets each row's edit text.
                    SmartAlbumDetailsGroupAdapter.this.notifyItemChanged(SmartAlbumDetailsGroupAdapter.this.getHeaderLayoutCount() + i, "edit");
                }
                // Records this row as editingPosition; the next full bind of any row passes it to
                // that row's EditLayout.
                SmartAlbumDetailsGroupAdapter.this.setEditingPosition(helper.getAdapterPosition());
                ToastHelper.getInstance().showShortToast(SmartAlbumDetailsGroupAdapter.this.mContext, StringIds.applyToAllHint);
            }

            @Override
            public void onGoneAudio() {
                if (SmartAlbumDetailsGroupAdapter.this.listener != null) {
                    SmartAlbumDetailsGroupAdapter.this.listener.onGoneAudio();
                }
            }
        });
        // The edit area receives this row's position, the shared editingPosition and the stored
        // content.
        editLayout.bindData(helper.getAdapterPosition(), this.editingPosition, item.getContent());
    }

    @Override
    protected void convertPayloads(BaseViewHolder helper, SmartAlbumItem item, List<Object> payloads) {
        if (CollectionUtils.isEmpty(payloads)) {
            return;
        }
        // Only the first payload is read, and it is cast to String, so a payload of another type
        // would throw ClassCastException.
        if (TextUtils.equals((String) payloads.get(0), "edit")) {
            ((EditLayout) helper.getView(IdRes.editLayout)).setContent(item.getContent());
        } else if (TextUtils.equals((String) payloads.get(0), "count")) {
            ImageView ivSelect = (ImageView) helper.getView(IdRes.selectAllImage);
            if (item.isSelectAll()) {
                ivSelect.setImageResource(DrawableIds.selectAllChecked);
            } else {
                ivSelect.setImageResource(DrawableIds.selectAllUnchecked);
            }
        } else if (TextUtils.equals((String) payloads.get(0), "add") || TextUtils.equals((String) payloads.get(0), "effect") || TextUtils.equals((String) payloads.get(0), "delete")) {
            // Photo changes rebuild the whole grid with a new child adapter over the item's
            // current photo list.
            bindPhotos(helper, item);
        }
    }

    /**
     * Changes only the stored value; rows pass it to their edit area on their next full bind.
     */
    public void setEditingPosition(int newValue) {
        this.editingPosition = newValue;
    }

    /**
     * Replaces any previous listener; passing null stops all callbacks.
     */
    public void setListener(SmartAlbumActionListener newValue) {
        this.listener = newValue;
    }
}
