/*
 * Binds publish items in a RecyclerView list, each row showing a group header, recipient names, a
 * grid of photos or a single video, and an editable text area. convert does the full bind through
 * bindSelection, bindUserNames, bindMedia and bindHeader, while convertPayloads reapplies only the
 * part named by an Integer payload sent with notifyItemChanged. Clicks in the holder and the
 * per-row edit listener write selection, volume and text straight into the NewPublishItem and then
 * report to the PublishActionListener, so the item list is the state both sides read. The edit
 * position set from outside is handed to each EditLayout on bind and reset to -1 on any handled
 * child-photo click.
 */
package com.soldelix.bizteacher.adapter;

import android.annotation.SuppressLint;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.model.NewPublishItem;
import com.soldelix.bizteacher.ui.publish.newpublish.NewPublishPresenter;
import com.soldelix.libimage.BaseImageView;
import com.soldelix.tonot.common.network.EntityService;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.widget.EditLayout;
import com.soldelix.tonot.uibase.widget.ListVideoPlayerView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.statistics.StatisticsUploader;
import app.util.AppUtils;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.DisplayOptions;
import app.service.image.options.ImageDisplayOptions;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import java.util.ArrayList;
import java.util.List;

/**
 * A row shows a header only where its group id differs from the row directly above, so items of
 * one group must sit next to each other in the data list.
 */
public class NewPublishGroupAdapter extends BaseQuickAdapter<NewPublishItem, NewPublishGroupAdapter.NewPublishHolder> {
    /**
     * Row index passed to every EditLayout.bindData call next to the row's own position; set
     * through setEditPosition and reset to -1 when a child photo is clicked.
     */
    private int editPosition;
    /**
     * May be null; every call site in this class checks it before calling.
     */
    public PublishActionListener listener;
    /**
     * Height in pixels (285dp) given to portrait videos.
     */
    private int maxVideoHeight;
    /**
     * Supplies the parent map that bindUserNames reads by user id.
     */
    private NewPublishPresenter presenter;
    /**
     * Screen width minus 40dp; the width given to landscape videos and kept when the video size
     * cannot be read.
     */
    private int screenWidth;
    /**
     * Used as the video height (185dp) when the media size cannot be read.
     */
    private int videoDefaultWidth;
    /**
     * Partial-update codes read by convertPayloads; 100 and any code other than the four below
     * fall to its default branch. The value 100 is also the payload sent to the child photo
     * adapter.
     */
    public static int PAYLOAD_CHILD_SELECT = 100;
    public static int PAYLOAD_CONTENT = 101;
    public static int PAYLOAD_STATE = 102;
    public static int PAYLOAD_PLAYER = 103;
    public static int PAYLOAD_TITLE = 104;

    /**
     * Callbacks for events the adapter does not handle itself; positions passed are adapter
     * positions in the outer list.
     */
    public interface PublishActionListener {
        void onAudioEnd();

        void onAudioStart(int position);

        void onClickImage(int imageIndex, int position);

        void onCopyContent(String content);

        void onGoneAudio();

        void onSelectChildPhoto(int position);
    }

    /**
     * Pixel sizes are converted from dp once here, so they reflect the screen at construction
     * time.
     */
    public NewPublishGroupAdapter(List<NewPublishItem> data, NewPublishPresenter presenter, PublishActionListener listener) {
        super(ResourceIds.item_new_publish_group, data);
        this.listener = listener;
        this.screenWidth = AppUtils.getScreenWidth() - AppUtils.dp2px(40.0f);
        this.maxVideoHeight = AppUtils.dp2px(285.0f);
        this.videoDefaultWidth = AppUtils.dp2px(185.0f);
        this.presenter = presenter;
    }

    /**
     * Type 0 shows the photo grid and hides the video views; any other type shows the first photo
     * entry as a video with its cover, volume and select-all icons.
     */
    private void bindMedia(NewPublishHolder holder, NewPublishItem item) {
        if (item.getType() == 0) {
            holder.photoList.setVisibility(View.VISIBLE);
            holder.videoPlayer.setVisibility(View.GONE);
            holder.videoCover.setVisibility(View.GONE);
            holder.selectAllIcon.setVisibility(View.GONE);
            holder.volumeIcon.setVisibility(View.GONE);
            // Columns follow the photo count: 1 photo gets one column, 2 or 4 get two (4 forms a
            // 2×2 block), and every other count, 0 included, gets three.
            if (item.getPhotos().size() == 1) {
                holder.photoList.setLayoutManager(new GridLayoutManager(this.mContext, 1));
            } else if (item.getPhotos().size() != 2 && item.getPhotos().size() != 4) {
                holder.photoList.setLayoutManager(new GridLayoutManager(this.mContext, 3));
            } else {
                holder.photoList.setLayoutManager(new GridLayoutManager(this.mContext, 2));
            }
            // The selected set is applied before the new data so child rows bind against the
            // current selection.
            holder.childAdapter.setSelectedPhotos(item.getSelect());
            holder.childAdapter.setNewData(item.getPhotos());
            return;
        }
        holder.photoList.setVisibility(View.GONE);
        holder.videoPlayer.setVisibility(View.VISIBLE);
        holder.volumeIcon.setVisibility(View.VISIBLE);
        holder.videoCover.setVisibility(View.VISIBLE);
        holder.selectAllIcon.setVisibility(View.VISIBLE);
        // With no photos or a null first entry the video views stay visible but keep the size,
        // path and icon of whatever this holder showed before.
        if (!CollectionUtils.isEmpty(item.getPhotos()) && item.getPhotos().get(0) != null) {
            if (item.isSelectAll()) {
                holder.selectAllIcon.setImageResource(DrawableIds.ic_selected);
            } else {
                holder.selectAllIcon.setImageResource(DrawableIds.ic_unselected);
            }
            PhotoInfo photoInfo = item.getPhotos().get(0);
            // wh starts as {0, 0}; if MediaUtils leaves either entry at zero or below, the
            // fallback size screenWidth × 185dp is kept.
            int[] wh = new int[2];
            MediaUtils.getMediaSize(photoInfo.getVideoUrl(), wh);
            int width = this.screenWidth;
            int height = this.videoDefaultWidth;
            // Portrait videos are capped at the max height, landscape ones keep the available width.
            if (wh[0] > 0 && wh[1] > 0) {
                // For a 1080×1920 video the height becomes 285dp and the width 285dp × 0.5625 ≈
                // 160dp; a 1920×1080 video keeps screenWidth and gets screenWidth × 0.5625 as
                // height. A square video takes the landscape branch.
                if (wh[1] > wh[0]) {
                    height = this.maxVideoHeight;
                    width = (int) (height * ((float) wh[0] / wh[1]));
                } else {
                    height = (int) (width * ((float) wh[1] / wh[0]));
                }
            }
            holder.videoPlayer.getLayoutParams().height = height;
            holder.videoPlayer.getLayoutParams().width = width;
            holder.videoPlayer.setVideoPath(item.getPhotos().get(0).getVideoUrl());
            // The player flag is set on every bind so a recycled holder reflects this item rather
            // than the one it showed before.
            holder.videoPlayer.setHasPlayer(item.isHasPlayer());
        }
    }

    /**
     * Builds the row header: visibility by group boundary, the date line with a colored suffix,
     * the highlighted title and the circle-cropped avatar.
     */
    private void bindHeader(NewPublishHolder holder, NewPublishItem item) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.selectAllText.getLayoutParams();
        // Default top margin of 10dp for rows showing a header; rows without one drop it to 0
        // below.
        params.setMargins(0, AppUtils.dp2px(10.0f), AppUtils.dp2px(20.0f), 0);
        // The header is shown only for the first item of each group.
        if (holder.getAdapterPosition() == 0) {
            holder.headerLayout.setVisibility(View.VISIBLE);
        } else {
            NewPublishItem current = getData().get(holder.getAdapterPosition());
            NewPublishItem lastItem = getData().get(holder.getAdapterPosition() - 1);
            // A row with the same group id as the one above hides its header and loses the 10dp
            // top margin.
            if (current.getGroupId() != lastItem.getGroupId()) {
                holder.headerLayout.setVisibility(View.VISIBLE);
            } else {
                holder.headerLayout.setVisibility(View.GONE);
                params.setMargins(0, 0, AppUtils.dp2px(20.0f), 0);
            }
        }
        holder.selectAllText.setLayoutParams(params);
        StringBuilder dateBuilder = new StringBuilder();
        // More than two dates show the first two plus publish_dates_more formatted with the total
        // count; five dates give "d1、d2" followed by that text with 5. An empty list leaves only
        // the suffix.
        if (!CollectionUtils.isEmpty(item.getDateList())) {
            if (item.getDateList().size() > 2) {
                dateBuilder.append(DateUtils2.formatDate(item.getDateList().get(0).longValue()));
                dateBuilder.append("、");
                dateBuilder.append(DateUtils2.formatDate(item.getDateList().get(1).longValue()));
                dateBuilder.append(AppUtils.getFormatString(StringIds.publish_dates_more, Integer.valueOf(item.getDateList().size())));
                dateBuilder.append(" ");
            } else if (item.getDateList().size() == 2) {
                dateBuilder.append(DateUtils2.formatDate(item.getDateList().get(0).longValue()));
                dateBuilder.append("、");
                dateBuilder.append(DateUtils2.formatDate(item.getDateList().get(1).longValue()));
                dateBuilder.append(" ");
            } else {
                dateBuilder.append(DateUtils2.formatDate(item.getDateList().get(0).longValue()));
                dateBuilder.append(" ");
            }
        }
        // length marks where the suffix starts; the color covers its first three characters, so
        // the suffix must be at least three characters long or setSpan throws.
        int length = dateBuilder.length();
        dateBuilder.append(AppUtils.getString(StringIds.publish_dates_suffix));
        SpannableString dateSpanBuilder = new SpannableString(dateBuilder.toString());
        dateSpanBuilder.setSpan(new ForegroundColorSpan(AppUtils.getColor(ColorIds.publish_dates_highlight)), length, length + 3, 0);
        holder.dateText.setText(dateSpanBuilder);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Class items use the class name, other items the person's name.
        builder.append(item.isClass() ? AppUtils.getFormatString(StringIds.publish_title_class, item.getClassName()) : AppUtils.getFormatString(StringIds.publish_title_person, item.getName()));
        String showName = item.isClass() ? item.getClassName() : item.getName();
        // The highlight runs from offset 4 over the shown name's length, so it lines up only when
        // the formatted title places the name right after four leading characters.
        builder.setSpan(CharacterStyle.wrap(new ForegroundColorSpan(AppUtils.getColor(ColorIds.publish_title_highlight))), 4, showName.length() + 4, 18);
        holder.titleText.setText(builder);
        // The avatar is loaded through the shared ImageLoader service with the item's avatar value
        // as tag and a circle crop.
        ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
        DisplayOptions.Builder imageBuilder = new DisplayOptions.Builder();
        imageBuilder.setTag(item.getAvatar());
        ImageDisplayOptions options = new ImageDisplayOptions();
        options.setCircleCrop(true);
        imageBuilder.setTransformation(options);
        imageBuilder.setTarget(holder.avatarView);
        imageLoader.display(imageBuilder.build());
    }

    /**
     * Full bind of a row: date text, click routing, selection, names, media and header, then the
     * text area.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void convert(final NewPublishHolder holder, final NewPublishItem item) {
        holder.dateView.setText(TextUtils.isEmpty(item.getDate()) ? "" : item.getDate());
        // These two ids go to the adapter's item-child click listener, unlike the volume, cover
        // and select-all icons, which the holder handles itself.
        holder.addOnClickListener(IdRes.tv_select_all);
        holder.addOnClickListener(IdRes.iv_person_select);
        bindSelection(holder, item);
        bindUserNames(holder, item);
        bindMedia(holder, item);
        bindHeader(holder, item);
        holder.editLayout.setType(EditLayout.TYPE_PUBLISH);
        // A new listener is set on every bind so its callbacks capture this row's item and holder.
        holder.editLayout.setOnEditListener(new EditLayout.OnEditListener() {
            private void clearContent(NewPublishItem item, NewPublishHolder holder) {
                // Clears the stored text and requests a PAYLOAD_CONTENT partial update, which only
                // rewrites the EditLayout text.
                item.setContent("");
                NewPublishGroupAdapter.this.notifyItemChanged(holder.getAdapterPosition(), Integer.valueOf(NewPublishGroupAdapter.PAYLOAD_CONTENT));
            }

            @Override
            public void onGoneAudio() {
                if (NewPublishGroupAdapter.this.listener != null) {
                    NewPublishGroupAdapter.this.listener.onGoneAudio();
                }
            }

            @Override
            public void onTextAreaClick() {
                if (NewPublishGroupAdapter.this.listener != null) {
                    // The row's current adapter position is read at click time, not at bind time.
                    NewPublishGroupAdapter.this.listener.onAudioStart(holder.getAdapterPosition());
                }
            }

            @Override
            public void onTextChanged2(String value) {
                // Each edit is written into the item so the text survives rebinding and recycling.
                item.setContent(value);
            }

            @Override
            public void onCancel() {
                StatisticsUploader.reportUmengEvent("PublishQuickCopy");
                if (NewPublishGroupAdapter.this.listener != null) {
                    // The copy action sends the item's current text, kept up to date by
                    // onTextChanged2.
                    NewPublishGroupAdapter.this.listener.onCopyContent(item.getContent());
                }
            }

            @Override
            public void onClear() {
                if (NewPublishGroupAdapter.this.listener != null) {
                    NewPublishGroupAdapter.this.listener.onAudioEnd();
                }
                StatisticsUploader.reportUmengEvent("PublishClearText");
                // Clearing runs 200 ms after the audio-end callback and reads getAdapterPosition
                // only then, so it updates the row wherever it sits at that moment.
                holder.editLayout.postDelayed(() -> clearContent(item, holder), 200L);
            }
        });
        holder.editLayout.bindData(holder.getAdapterPosition(), this.editPosition, item.getContent());
    }

    /**
     * Each payload is cast to Integer unchecked, so only Integer payloads may be sent; several
     * payloads are applied one after another.
     */
    @Override
    protected void convertPayloads(NewPublishHolder holder, NewPublishItem item, List<Object> payloads) {
        if (CollectionUtils.isEmpty(payloads)) {
            return;
        }
        for (Object payload : payloads) {
            // PAYLOAD_CONTENT refreshes only the text, PAYLOAD_STATE the select label and person
            // icon, PAYLOAD_PLAYER the player flag, and PAYLOAD_TITLE the recipient names.
            if (PAYLOAD_CONTENT == ((Integer) payload).intValue()) {
                EditLayout edit = (EditLayout) holder.getView(IdRes.edit_layout);
                edit.setContent(item.getContent());
            } else if (PAYLOAD_STATE == ((Integer) payload).intValue()) {
                bindSelection(holder, item);
            } else if (PAYLOAD_PLAYER == ((Integer) payload).intValue()) {
                holder.videoPlayer.setHasPlayer(item.isHasPlayer());
            } else if (PAYLOAD_TITLE == ((Integer) payload).intValue()) {
                bindUserNames(holder, item);
            } else {
                // Default branch, reached by PAYLOAD_CHILD_SELECT or any other code: a type 1 row
                // refreshes its select-all icon, any other row pushes the selected set to the
                // child adapter and rebinds every child with payload 100.
                bindSelection(holder, item);
                if (item.getType() == 1) {
                    if (item.isSelectAll()) {
                        holder.selectAllIcon.setImageResource(DrawableIds.ic_selected);
                    } else {
                        holder.selectAllIcon.setImageResource(DrawableIds.ic_unselected);
                    }
                } else {
                    holder.childAdapter.setSelectedPhotos(item.getSelect());
                    holder.childAdapter.notifyItemRangeChanged(0, holder.childAdapter.getItemCount(), Integer.valueOf(100));
                }
            }
        }
    }

    /**
     * While all are selected the label offers unselect_all, otherwise select_all; the person icon
     * follows isPersonSelect.
     */
    private void bindSelection(NewPublishHolder holder, NewPublishItem item) {
        if (item.isSelectAll()) {
            holder.selectAllText.setText(AppUtils.getString(StringIds.unselect_all));
        } else {
            holder.selectAllText.setText(AppUtils.getString(StringIds.select_all));
        }
        if (item.isPersonSelect()) {
            holder.personSelectIcon.setImageResource(DrawableIds.ic_selected);
        } else {
            holder.personSelectIcon.setImageResource(DrawableIds.ic_unselected);
        }
    }

    /**
     * Class items get a fixed label. For a person, parents come from the presenter's map by user
     * id: no entry leaves the text empty, an empty list shows publish_no_parent, and each listed
     * parent appears as the item name followed by its r field. Three parents give "Name r0、Name
     * r1" then publish_parents_more with 3.
     */
    private void bindUserNames(NewPublishHolder holder, NewPublishItem item) {
        StringBuilder userBuilder = new StringBuilder();
        if (item.isClass()) {
            userBuilder.append(AppUtils.getString(StringIds.publish_to_class));
        } else {
            ArrayList<EntityService.ParentItem> parents = this.presenter.getParentMap().get(item.getUserId());
            if (parents != null) {
                if (parents.isEmpty()) {
                    userBuilder.append(AppUtils.getString(StringIds.publish_no_parent));
                } else if (parents.size() > 2) {
                    userBuilder.append(item.getName());
                    userBuilder.append(parents.get(0).r);
                    userBuilder.append("、");
                    userBuilder.append(item.getName());
                    userBuilder.append(parents.get(1).r);
                    userBuilder.append(AppUtils.getFormatString(StringIds.publish_parents_more, Integer.valueOf(parents.size())));
                } else if (parents.size() == 2) {
                    userBuilder.append(item.getName());
                    userBuilder.append(parents.get(0).r);
                    userBuilder.append("、");
                    userBuilder.append(item.getName());
                    userBuilder.append(parents.get(1).r);
                } else {
                    userBuilder.append(item.getName());
                    userBuilder.append(parents.get(0).r);
                }
            }
        }
        holder.nameText.setText(userBuilder.toString());
    }

    /**
     * Takes effect when rows are next bound; no notify is sent here.
     */
    public void setEditPosition(int editPosition) {
        this.editPosition = editPosition;
    }

    /**
     * Caches the row's views and owns one child photo adapter; handles cover, volume and
     * select-all clicks itself, writing results into the item at its current adapter position.
     */
    @NBSInstrumented
    public class NewPublishHolder extends BaseViewHolder implements View.OnClickListener {
        private TextView dateText;
        private TextView dateView;
        private EditLayout editLayout;
        private BaseImageView avatarView;
        private NewPublishChildAdapter childAdapter;
        private ConstraintLayout headerLayout;
        private RecyclerView photoList;
        private ImageView selectAllIcon;
        private TextView selectAllText;
        private ImageView personSelectIcon;
        private TextView titleText;
        private ListVideoPlayerView videoPlayer;
        private View videoCover;
        private ImageView volumeIcon;
        private TextView nameText;

        public NewPublishHolder(View view) {
            super(view);
            this.dateView = (TextView) view.findViewById(IdRes.tv_date);
            this.selectAllText = (TextView) view.findViewById(IdRes.tv_select_all);
            this.videoPlayer = (ListVideoPlayerView) view.findViewById(IdRes.video_player);
            this.volumeIcon = (ImageView) view.findViewById(IdRes.iv_volume);
            this.editLayout = (EditLayout) view.findViewById(IdRes.edit_layout);
            this.photoList = (RecyclerView) view.findViewById(IdRes.rv_photos);
            this.selectAllIcon = (ImageView) view.findViewById(IdRes.iv_select_all);
            this.videoCover = view.findViewById(IdRes.view_video_cover);
            this.dateText = (TextView) view.findViewById(IdRes.tv_publish_dates);
            this.titleText = (TextView) view.findViewById(IdRes.tv_title);
            this.nameText = (TextView) view.findViewById(IdRes.tv_names);
            this.avatarView = (BaseImageView) view.findViewById(IdRes.iv_avatar);
            this.headerLayout = (ConstraintLayout) view.findViewById(IdRes.cl_header);
            this.personSelectIcon = (ImageView) view.findViewById(IdRes.iv_person_select);
            // Nested scrolling is off so the grid moves with the outer list, and up to 200 photo
            // views are cached instead of rebound.
            this.photoList.setNestedScrollingEnabled(false);
            this.photoList.setItemViewCacheSize(200);
            this.photoList.setFocusableInTouchMode(false);
            // Starts empty; bindMedia fills it with the item's photos and selection on each bind.
            this.childAdapter = new NewPublishChildAdapter(new ArrayList(), new ArrayList());
            this.photoList.setAdapter(this.childAdapter);
            this.childAdapter.setOnItemChildClickListener((adapter, childView, position) -> onChildItemClick(adapter, childView, position));
            this.volumeIcon.setOnClickListener(this);
            this.videoCover.setOnClickListener(this);
            this.selectAllIcon.setOnClickListener(this);
        }

        private void onChildItemClick(BaseQuickAdapter adapter, View view, int position) {
            int parentPosition = getAdapterPosition();
            // The holder has no position yet or has been removed, so the click is dropped.
            if (RecyclerView.NO_POSITION == parentPosition) {
                return;
            }
            NewPublishItem newPublishItem = NewPublishGroupAdapter.this.getData().get(parentPosition);
            // The child position indexes the child adapter's data, so contains and remove on the
            // selection match by PhotoInfo equality.
            PhotoInfo info = (PhotoInfo) this.childAdapter.getData().get(position);
            if (view.getId() == IdRes.iv_select) {
                if (newPublishItem.getSelect().contains(info)) {
                    newPublishItem.getSelect().remove(info);
                } else {
                    newPublishItem.getSelect().add(info);
                }
                // Only the clicked child is rebound, with payload 100, before the parent is told
                // through onSelectChildPhoto.
                this.childAdapter.notifyItemChanged(position, Integer.valueOf(100));
                if (NewPublishGroupAdapter.this.listener != null) {
                    NewPublishGroupAdapter.this.listener.onSelectChildPhoto(parentPosition);
                }
            } else if (NewPublishGroupAdapter.this.listener != null) {
                // Any other child view counts as an image click with the photo index and the row
                // position.
                NewPublishGroupAdapter.this.listener.onClickImage(position, parentPosition);
            }
            // Every handled child click resets editPosition to -1; rows are not rebound here, so
            // it applies from their next bind.
            NewPublishGroupAdapter.this.editPosition = -1;
        }

        @Override
        public void onClick(View v) {
            // Each return path below calls onClickEventExit to pair this enter call.
            NBSActionInstrumentation.onClickEventEnter(v, this);
            int parentPosition = getAdapterPosition();
            if (RecyclerView.NO_POSITION == parentPosition) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            NewPublishItem newPublishItem = NewPublishGroupAdapter.this.getData().get(parentPosition);
            if (v.getId() == IdRes.view_video_cover) {
                if (!CollectionUtils.isEmpty(newPublishItem.getPhotos())) {
                    // Opens the preview route with the first photo as a Parcelable and the full
                    // screen width; an empty photo list does nothing.
                    com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/appcommon/previewVideo").withParcelable("item", (Parcelable) newPublishItem.getPhotos().get(0)).withInt("width", AppUtils.getScreenWidth()).navigation(NewPublishGroupAdapter.this.mContext);
                }
            } else if (v.getId() == IdRes.iv_volume) {
                // Volume toggles between 0 and 1: exactly 0 unmutes to 1.0, any other value mutes
                // to 0.
                if (newPublishItem.getVolume() == 0.0f) {
                    StatisticsUploader.reportUmengEvent("PublishVideoSound");
                    this.videoPlayer.setVolume(true);
                    newPublishItem.setVolume(1.0f);
                    this.volumeIcon.setImageResource(DrawableIds.ic_volume_on);
                } else {
                    StatisticsUploader.reportUmengEvent("PublishVideoMute");
                    newPublishItem.setVolume(0.0f);
                    this.videoPlayer.setVolume(false);
                    this.volumeIcon.setImageResource(DrawableIds.ic_volume_off);
                }
            } else if (v.getId() == IdRes.iv_select_all) {
                // isSelectAll is only read here; the selection is cleared or refilled with a copy
                // of every photo, and the icon is set directly instead of through a rebind.
                if (newPublishItem.isSelectAll()) {
                    this.selectAllIcon.setImageResource(DrawableIds.ic_unselected);
                    newPublishItem.getSelect().clear();
                } else {
                    this.selectAllIcon.setImageResource(DrawableIds.ic_selected);
                    newPublishItem.getSelect().clear();
                    newPublishItem.getSelect().addAll(new ArrayList(newPublishItem.getPhotos()));
                }
                if (NewPublishGroupAdapter.this.listener != null) {
                    NewPublishGroupAdapter.this.listener.onSelectChildPhoto(parentPosition);
                }
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }
}
