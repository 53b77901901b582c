/*
 * Binds upload records to list rows. Each row shows a cover image, the group name, the month, day
 * and weekday of the last update, an optional kind label and a status line chosen from the upload
 * type. Selection is kept in the presenter, not in the rows. A checkbox toggle adds or removes the
 * item there and then tells the listener, and every bind reads the presenter back to set the
 * checkbox. Partial rebinds with Integer payloads 0 or 1 refresh only the status or the check
 * state. A row click opens a summary route or a detail screen, and the action button reports the
 * item's create time to the listener.
 */
package com.soldelix.bizteacher.ui.upload.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.JsonSyntaxException;
import com.soldelix.bizgroup.model.PublishAlbumItem;
import com.soldelix.bizgroup.model.PublishListAlbumItem;
import com.soldelix.bizgroup.storage.PhotoInfo;
import com.soldelix.bizteacher.ui.upload.UploadDetailActivity;
import com.soldelix.bizteacher.ui.upload.UploadListPresenter;
import com.soldelix.tonot.circularprogressbar.CircularProgressBar;
import com.soldelix.tonot.common.network.NetworkUtils;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils2;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.MediaUtils;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import app.util.AppUtils;
import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.service.ServiceManager;
import app.service.image.ImageLoader;
import app.service.image.options.ImageDisplayOptions;
import app.service.image.options.DisplayOptions;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UploadMemoryAdapter extends ItemListAdapter<UploadMemoryItem, UploadMemoryAdapter.MemoryViewHolder> {
    /**
     * Called after every checkbox toggle and for each action-button click; it is used without a
     * null check, so the caller must pass a non-null listener.
     */
    private UploadActionListener mListener;
    /**
     * Owns the selection; getItems().contains decides each row's checkbox, so that check relies on
     * how UploadMemoryItem defines equality.
     */
    private UploadListPresenter mPresenter;
    /**
     * Not used for display; it is passed unchanged to UploadDetailActivity.newIntent when a row
     * that is not a summary is opened.
     */
    private int mSourceType;

    public UploadMemoryAdapter(UploadActionListener listener, UploadListPresenter presenter, int sourceType) {
        this.mListener = listener;
        this.mPresenter = presenter;
        this.mSourceType = sourceType;
    }

    public interface UploadActionListener {
        void onDataChanged();

        /**
         * The adapter passes the item's create time as this argument, not a separate id field.
         */
        void onItemAction(long memoryId);
    }

    /**
     * Views are looked up once per inflated row. Click handlers look up the item at click time
     * through getAdapterPosition, so a recycled holder always acts on the item it currently shows.
     */
    public class MemoryViewHolder extends RecyclerView.ViewHolder {
        private TextView mActionView;
        private CheckBox mCheckBox;
        private ImageView mCoverImage;
        private CircularProgressBar mProgressBar;
        private TextView mStatusText;
        private TextView mTimeText;
        private TextView mTitleText;
        private TextView mTypeLabel;

        public MemoryViewHolder(View itemView) {
            super(itemView);
            this.mCoverImage = (ImageView) itemView.findViewById(IdRes.ivCover);
            this.mTitleText = (TextView) itemView.findViewById(IdRes.tvTitle);
            this.mTimeText = (TextView) itemView.findViewById(IdRes.tvTime);
            this.mStatusText = (TextView) itemView.findViewById(IdRes.tvStatus);
            this.mActionView = (TextView) itemView.findViewById(IdRes.tvAction);
            this.mTypeLabel = (TextView) itemView.findViewById(IdRes.tvTypeLabel);
            this.mCheckBox = (CheckBox) itemView.findViewById(IdRes.cbSelect);
            this.mProgressBar = (CircularProgressBar) itemView.findViewById(IdRes.progressBar);
            // Each listener only forwards to a holder method, so the position check and item
            // lookup live in one place per action.
            this.mCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    UploadMemoryAdapter.MemoryViewHolder.this.onCheckClick(view);
                }
            });
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    UploadMemoryAdapter.MemoryViewHolder.this.onItemClick(view);
                }
            });
            this.mActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    UploadMemoryAdapter.MemoryViewHolder.this.onActionClick(view);
                }
            });
        }

        public void onCheckClick(View v) {
            // NO_POSITION is seen while the row is being removed or rebound. Calling getItem with
            // it would index out of range.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // By the time onClick runs, the CheckBox has already toggled itself, so isChecked
            // below is the new state the user chose.
            UploadMemoryItem item = UploadMemoryAdapter.this.getItem(getAdapterPosition());
            if (this.mCheckBox.isChecked()) {
                UploadMemoryAdapter.this.mPresenter.addItem(item);
            } else {
                UploadMemoryAdapter.this.mPresenter.removeItem(item);
            }
            // The presenter is updated before the listener is told, so the listener already sees
            // the new selection when it reacts.
            UploadMemoryAdapter.this.mListener.onDataChanged();
        }

        public void onItemClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            UploadMemoryItem item = UploadMemoryAdapter.this.getItem(getAdapterPosition());
            // Items with uploaded count 4 go to the router path with the whole item as a
            // Parcelable extra; all others open the detail activity keyed by create time.
            if (item.getUploadedCount() == 4) {
                ARouter.getInstance().build("/biz/summaryDetail").withParcelable("item", item).navigation(this.itemView.getContext());
                return;
            }
            this.itemView.getContext().startActivity(UploadDetailActivity.newIntent(this.itemView.getContext(), item.getCreateTime(), UploadMemoryAdapter.this.mSourceType));
        }

        public void onActionClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            UploadMemoryItem item = UploadMemoryAdapter.this.getItem(getAdapterPosition());
            // Only the create time is handed over, so the listener must find the record from that
            // value alone.
            UploadMemoryAdapter.this.mListener.onItemAction(item.getCreateTime());
        }
    }

    private void updateCheckState(MemoryViewHolder holder, UploadMemoryItem item) {
        // Set on every bind so a recycled row does not keep the checked state of the item it
        // showed before.
        holder.mCheckBox.setChecked(this.mPresenter.getItems().contains(item));
    }

    private void bindStatus(MemoryViewHolder holder, UploadMemoryItem item) {
        // The action button appears only for upload type 3.
        holder.mActionView.setVisibility(item.getUploadType() == 3 ? View.VISIBLE : View.GONE);
        // Type 2 never shows the progress bar. Uploaded count 10 shows the memory name (empty text
        // if none), sort order 0 hides the status, and anything else shows the finished text.
        if (item.getUploadType() == 2) {
            holder.mProgressBar.setVisibility(View.GONE);
            if (item.getUploadedCount() == 10) {
                holder.mStatusText.setText(TextUtils.isEmpty(item.getMemoryName()) ? "" : item.getMemoryName());
                holder.mStatusText.setTextColor(AppUtils.getColor(ColorIds.finishedText));
                holder.mStatusText.setVisibility(View.VISIBLE);
            } else if (item.getSortOrder() == 0) {
                holder.mStatusText.setVisibility(View.GONE);
            } else {
                holder.mStatusText.setText(StringIds.uploadFinished);
                holder.mStatusText.setTextColor(AppUtils.getColor(ColorIds.finishedText));
                holder.mStatusText.setVisibility(View.VISIBLE);
            }
        } else {
            // Any type other than 2 makes the status visible here; the branches below then set its
            // text and color for types 0, 1 and 3.
            holder.mStatusText.setVisibility(View.VISIBLE);
        }
        // Type 1 shows the progress bar unless the global pause flag is set, in which case it
        // shows the paused text in the warning color. Sort order 2 selects the processing text,
        // with its own variant when the uploaded count is 5.
        if (item.getUploadType() == 1) {
            holder.mProgressBar.setVisibility(View.VISIBLE);
            if (NetworkUtils.isPauseAllTask()) {
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mStatusText.setText(StringIds.uploadPaused);
                holder.mStatusText.setTextColor(holder.itemView.getContext().getResources().getColor(ColorIds.warningText));
            } else if (item.getSortOrder() == 2) {
                holder.mStatusText.setText(item.getUploadedCount() == 5 ? StringIds.uploadProcessingType5 : StringIds.uploadProcessing);
                holder.mStatusText.setTextColor(holder.itemView.getContext().getResources().getColor(ColorIds.uploadingText));
            } else {
                holder.mStatusText.setText(StringIds.uploadInProgress);
                holder.mStatusText.setTextColor(holder.itemView.getContext().getResources().getColor(ColorIds.uploadingText));
            }
        } else if (item.getUploadType() == 0) {
            // Type 0 never shows the progress bar; the global pause flag alone chooses between the
            // paused and waiting texts.
            if (NetworkUtils.isPauseAllTask()) {
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mStatusText.setText(StringIds.uploadPaused);
                holder.mStatusText.setTextColor(holder.itemView.getContext().getResources().getColor(ColorIds.warningText));
            } else {
                holder.mProgressBar.setVisibility(View.GONE);
                holder.mStatusText.setText(StringIds.uploadWaiting);
                holder.mStatusText.setTextColor(holder.itemView.getContext().getResources().getColor(ColorIds.uploadingText));
            }
        } else if (item.getUploadType() == 3) {
            // The warning color is set before the switch, so every photo-count value gets it,
            // including values outside 1 to 12, which leave the text unchanged.
            holder.mProgressBar.setVisibility(View.GONE);
            holder.mStatusText.setTextColor(holder.itemView.getContext().getResources().getColor(ColorIds.warningText));
            // The text is chosen by getPhotoCount, mapped one to one onto the numbered reason
            // strings; each case returns because nothing follows in the method.
            switch (item.getPhotoCount()) {
                case 1:
                    holder.mStatusText.setText(StringIds.failReason1);
                    return;
                case 2:
                    holder.mStatusText.setText(StringIds.failReason2);
                    return;
                case 3:
                    holder.mStatusText.setText(StringIds.failReason3);
                    return;
                case 4:
                    holder.mStatusText.setText(StringIds.failReason4);
                    return;
                case 5:
                    holder.mStatusText.setText(StringIds.failReason5);
                    return;
                case 6:
                    holder.mStatusText.setText(StringIds.failReason6);
                    return;
                case 7:
                    holder.mStatusText.setText(StringIds.failReason7);
                    return;
                case 8:
                    holder.mStatusText.setText(StringIds.failReason8);
                    return;
                case 9:
                    holder.mStatusText.setText(StringIds.failReason9);
                    return;
                case 10:
                    // Count 10 has two texts. Retry count 2 or 6 gives the retry variant; for
                    // example, retry count 6 shows failReason10Retry, while retry count 3 shows
                    // failReason10.
                    if (item.getRetryCount() == 2 || item.getRetryCount() == 6) {
                        holder.mStatusText.setText(StringIds.failReason10Retry);
                        return;
                    } else {
                        holder.mStatusText.setText(StringIds.failReason10);
                        return;
                    }
                case 11:
                    holder.mStatusText.setText(StringIds.failReason11);
                    return;
                case 12:
                    holder.mStatusText.setText(StringIds.failReason12);
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onBindViewHolder(final MemoryViewHolder holder, int position) {
        // The base adapter's binding runs first, then this method sets the row's own views.
        super.onBindViewHolder(holder, position);
        UploadMemoryItem item = getItem(position);
        // Label by uploaded count: 5 and 6 share one label, 10 and 12 share the album text, and 9
        // and every unlisted value hide it. Each branch sets visibility, so a recycled row never
        // keeps a stale label.
        switch (item.getUploadedCount()) {
            case 5:
            case 6:
                holder.mTypeLabel.setVisibility(View.VISIBLE);
                holder.mTypeLabel.setText(AppUtils.getString(StringIds.labelType5));
                holder.mTypeLabel.setBackgroundResource(DrawableIds.labelBgType5);
                break;
            case 7:
                holder.mTypeLabel.setVisibility(View.VISIBLE);
                holder.mTypeLabel.setText(AppUtils.getString(StringIds.labelType7));
                holder.mTypeLabel.setBackgroundResource(DrawableIds.labelBgDefault);
                break;
            case 8:
                holder.mTypeLabel.setVisibility(View.VISIBLE);
                holder.mTypeLabel.setText(AppUtils.getString(StringIds.labelType8));
                holder.mTypeLabel.setBackgroundResource(DrawableIds.labelBgType8);
                break;
            case 9:
            default:
                holder.mTypeLabel.setVisibility(View.GONE);
                break;
            case 10:
                holder.mTypeLabel.setVisibility(View.VISIBLE);
                holder.mTypeLabel.setText(AppUtils.getString(StringIds.labelAlbum));
                holder.mTypeLabel.setBackgroundResource(DrawableIds.labelBgDefault);
                break;
            case 11:
                holder.mTypeLabel.setVisibility(View.VISIBLE);
                holder.mTypeLabel.setText(AppUtils.getString(StringIds.labelType11));
                holder.mTypeLabel.setBackgroundResource(DrawableIds.labelBgDefault);
                break;
            case 12:
                holder.mTypeLabel.setVisibility(View.VISIBLE);
                holder.mTypeLabel.setText(AppUtils.getString(StringIds.labelAlbum));
                holder.mTypeLabel.setBackgroundResource(DrawableIds.labelBgDefault);
                break;
        }
        // Counts 10 and 12 build the cover from JSON in thumbUrl, count 11 from JSON in the first
        // photo's md5 field, and every other count goes through the generic ImageLoader.
        if (item.getUploadedCount() == 10) {
            // Cleared first so that an empty or unparsable description leaves a blank cover
            // instead of the previous row's image.
            holder.mCoverImage.setImageBitmap(null);
            if (!TextUtils.isEmpty(item.getThumbUrl())) {
                try {
                    // A malformed JSON string is caught below and only logged, so the cover simply
                    // stays blank.
                    PublishAlbumItem albumItem = (PublishAlbumItem) NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), item.getThumbUrl(), PublishAlbumItem.class);
                    if (albumItem != null) {
                        // This local-path value selects the render-package loader and its
                        // loadImage call; any other path uses the album.image loader's display.
                        // Both get the same arguments.
                        if (TextUtils.equals(item.getLocalPath(), "smart_id_grow_album")) {
                            ImageView imageView = holder.mCoverImage;
                            String orderId = albumItem.getOrderId();
                            String albumId = albumItem.getAlbumId();
                            String sheetId = albumItem.getSheetId();
                            String pageId = albumItem.getPageId();
                            String shareUrl = item.getShareUrl();
                            // The size is read at bind time; before the view's first layout,
                            // Android reports 0 for both.
                            int width = holder.mCoverImage.getWidth();
                            int height = holder.mCoverImage.getHeight();
                            ImageDisplayOptions transformation = new ImageDisplayOptions();
                            transformation.setCornerRadius(10.0f);
                            // Arguments in order: target view, the order, album, sheet and page
                            // ids, the share URL, two empty strings, null, the size, and the
                            // rounded-corner options.
                            app.album.render.AlbumImageRequest request = new app.album.render.AlbumImageRequest(imageView, orderId, albumId, sheetId, pageId, shareUrl, "", "", null, width, height, transformation);
                            // The diff from the parsed description is attached to the request in
                            // addition to the constructor arguments.
                            request.setDiff(albumItem.getDiff());
                            app.album.render.AlbumImageLoader.INSTANCE.loadImage(request, true);
                        } else {
                            ImageView imageView = holder.mCoverImage;
                            String orderId = albumItem.getOrderId();
                            String albumId = albumItem.getAlbumId();
                            String sheetId = albumItem.getSheetId();
                            String pageId = albumItem.getPageId();
                            String shareUrl = item.getShareUrl();
                            int width = holder.mCoverImage.getWidth();
                            int height = holder.mCoverImage.getHeight();
                            ImageDisplayOptions transformation = new ImageDisplayOptions();
                            transformation.setCornerRadius(10.0f);
                            AlbumImageRequest request = new AlbumImageRequest(imageView, orderId, albumId, sheetId, pageId, shareUrl, "", "", null, width, height, transformation);
                            request.setDiff(albumItem.getDiff());
                            AlbumImageLoader.INSTANCE.display(request, true);
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        } else if (item.getUploadedCount() == 12) {
            holder.mCoverImage.setImageBitmap(null);
            if (!TextUtils.isEmpty(item.getThumbUrl())) {
                try {
                    // For count 12 the JSON is a list wrapper. Order and album ids come from the
                    // wrapper, while sheet, page and diff come from its first entry; an empty list
                    // leaves the cover blank.
                    PublishListAlbumItem listAlbumItem = (PublishListAlbumItem) NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), item.getThumbUrl(), PublishListAlbumItem.class);
                    if (listAlbumItem != null && !CollectionUtils.isEmpty(listAlbumItem.getList())) {
                        PublishAlbumItem albumItem = listAlbumItem.getList().get(0);
                        ImageView imageView = holder.mCoverImage;
                        String orderId = listAlbumItem.getOrderId();
                        String albumId = listAlbumItem.getAlbumId();
                        String sheetId = albumItem.getSheetId();
                        String pageId = albumItem.getPageId();
                        String shareUrl = item.getShareUrl();
                        int width = holder.mCoverImage.getWidth();
                        int height = holder.mCoverImage.getHeight();
                        ImageDisplayOptions transformation = new ImageDisplayOptions();
                        transformation.setCornerRadius(10.0f);
                        app.album.render.AlbumImageRequest request = new app.album.render.AlbumImageRequest(imageView, orderId, albumId, sheetId, pageId, shareUrl, "", "", null, width, height, transformation);
                        request.setDiff(albumItem.getDiff());
                        app.album.render.AlbumImageLoader.INSTANCE.loadImage(request, true);
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        } else if (item.getUploadedCount() == 11) {
            holder.mCoverImage.setImageBitmap(null);
            // For count 11 the first photo's md5 field carries the JSON. A null first photo or an
            // empty md5 leaves the cover blank, and the request gets no order id or share URL.
            if (!CollectionUtils.isEmpty(item.getPhotoList()) && item.getPhotoList().get(0) != null) {
                String md5Str = item.getPhotoList().get(0).getMd5();
                if (!TextUtils.isEmpty(md5Str)) {
                    try {
                        PublishAlbumItem albumItem = (PublishAlbumItem) NBSGsonInstrumentation.fromJson(GsonUtils.getGson(), md5Str, PublishAlbumItem.class);
                        if (albumItem != null) {
                            ImageView imageView = holder.mCoverImage;
                            String albumId = albumItem.getAlbumId();
                            String sheetId = albumItem.getSheetId();
                            String pageId = albumItem.getPageId();
                            int width = holder.mCoverImage.getWidth();
                            int height = holder.mCoverImage.getHeight();
                            ImageDisplayOptions transformation = new ImageDisplayOptions();
                            transformation.setCornerRadius(10.0f);
                            AlbumImageRequest request = new AlbumImageRequest(imageView, "", albumId, sheetId, pageId, "", "", "", null, width, height, transformation);
                            request.setDiff(albumItem.getDiff());
                            AlbumImageLoader.INSTANCE.display(request, true);
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Use the thumbnail of the first photo whose file still exists
            String imagePath = "";
            // If the list is empty or no photo's file exists, imagePath stays empty, and that
            // empty path becomes the tag below.
            if (!CollectionUtils.isEmpty(item.getPhotoList())) {
                Iterator<PhotoInfo> it = item.getPhotoList().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    PhotoInfo photoInfo = it.next();
                    if (photoInfo != null && MediaUtils.fileExists(photoInfo.getPath())) {
                        imagePath = photoInfo.getThumbPath();
                        break;
                    }
                }
            }
            ImageLoader imageLoader = ServiceManager.getInstance().getService(ImageLoader.class);
            DisplayOptions.Builder builder = new DisplayOptions.Builder();
            // Count 4 uses a fixed drawable id, boxed as Integer, as the tag whatever photos
            // exist. For example, a count-4 item with a valid photo still shows summaryCover,
            // while a count-1 item shows that photo's thumbnail path.
            builder.setTag(item.getUploadedCount() == 4 ? Integer.valueOf(DrawableIds.summaryCover) : imagePath);
            ImageDisplayOptions transformation = new ImageDisplayOptions();
            transformation.setCornerRadius(10.0f);
            builder.setTransformation(transformation);
            builder.setTarget(holder.mCoverImage);
            // The loader takes the target view, the tag and the transformation from the built
            // options and draws into the cover view.
            imageLoader.display(builder.build());
        }
        holder.mTitleText.setText(item.getGroupName());
        // MONTH is zero-based. An update time on March 7 therefore gives MONTH 2, shown as 3, and
        // day 7. Both use the device's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(item.getUpdateTime());
        // Text is the formatted month and day, a space, then the weekday string that
        // DateUtils2.getWeekOfDay picks for the same calendar.
        holder.mTimeText.setText(holder.itemView.getContext().getString(StringIds.monthDayFormat, Integer.valueOf(cal.get(Calendar.MONTH) + 1), Integer.valueOf(cal.get(Calendar.DAY_OF_MONTH))) + " " + AppUtils.getString(DateUtils2.getWeekOfDay(cal)));
        // Status and check state come last and use the same helpers as the payload bind, so a full
        // bind and a partial bind give the same result.
        bindStatus(holder, item);
        updateCheckState(holder, item);
    }

    @Override
    public void onBindViewHolder(MemoryViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind was requested, so all views are reset through
        // the full method.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
            return;
        }
        UploadMemoryItem item = getItem(position);
        // The set removes duplicates. Payloads [0, 0, 1] run bindStatus once and updateCheckState
        // once; non-Integer payloads and other integers change nothing. The two refreshes touch
        // separate views, so the set's iteration order does not matter.
        Set<Integer> nSet = new HashSet<>();
        Iterator<Object> it = payloads.iterator();
        while (it.hasNext()) {
            Object n = it.next();
            if (n instanceof Integer) {
                nSet.add((Integer) n);
            }
        }
        // Payload 0 refreshes the upload status, payload 1 the check state
        for (Integer notify : nSet) {
            int n2 = notify.intValue();
            if (n2 == 0) {
                bindStatus(holder, item);
            } else if (n2 == 1) {
                updateCheckState(holder, item);
            }
        }
    }

    @Override
    public MemoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout parameters are resolved.
        return new MemoryViewHolder(getInflater(parent.getContext()).inflate(ResourceIds.itemUploadMemory, parent, false));
    }
}
