/*
 * Shows the child entries of a theme, each with a cover image, a progress label and a title, and
 * opens a detail screen when one is tapped. Progress and cover are bound directly. An empty title
 * is computed off the main thread from a database count, stored on the item, and then rebound
 * through a partial update with payload 1. Each holder keeps the subscription of its pending title
 * lookup, and onViewRecycled disposes it. The class id, edit-or-save value and current edit mode
 * held here are forwarded to the detail screen on a tap.
 */
package com.soldelix.bizalbum.ui.choosemode.theme;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.memory.R;
import album.image.AlbumImageLoader;
import album.image.AlbumImageRequest;
import com.soldelix.bizalbum.model.ThemeModeChildItem;
import album.storage.AlbumDatabaseManager;
import album.storage.PageRelationDao;
import com.soldelix.bizalbum.ui.listdetail.ListDetailActivity;
import app.album.label.TypeMappersKt;
import app.util.AppUtils;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public final class ThemeModeChildAdapter extends ItemListAdapter<ThemeModeChildItem, ThemeModeChildAdapter.ThemeModeChildViewHolder> {
    /**
     * classId and editOrSave are only read here to be passed into the detail screen's intent.
     */
    private final String classId;
    private final int editOrSave;
    /**
     * Side length in pixels of each cover request: the screen width less 100dp, split by three. On
     * a 1080 px screen at density 3, 100dp is 300 px, giving (1080 - 300) / 3 = 260.
     */
    private final int itemWidth;
    /**
     * Mutable flag read when a row is tapped, so setEditMode affects later taps without a rebind.
     */
    private boolean editMode;
    /**
     * Source of the page counts used to build empty titles; taken once from the shared database
     * manager when the adapter is created.
     */
    private final PageRelationDao textResolver = AlbumDatabaseManager.INSTANCE.getPageRelationDao();

    @NBSInstrumented
    public final class ThemeModeChildViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final ImageView cover;
        private final TextView name;
        private final TextView progress;
        /**
         * Subscription of the title lookup started by the latest bind of this holder.
         */
        private Disposable disposable;

        public ThemeModeChildViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.cover);
            this.cover = (ImageView) findViewById;
            View findViewById2 = view.findViewById(R.id.name);
            this.name = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.progress);
            this.progress = (TextView) findViewById3;
            // The whole row view is the tap target.
            itemView.setOnClickListener(this);
        }

        public final ImageView getCover() {
            return this.cover;
        }

        public final TextView getName() {
            return this.name;
        }

        public final Disposable getDisposable() {
            return disposable;
        }

        public final TextView getProgress() {
            return progress;
        }

        public final void setDisposable(Disposable disposable) {
            this.disposable = disposable;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            int adapterPosition = getAdapterPosition();
            // NO_POSITION is the value while the holder is being removed or
            // re-laid out. The click is dropped, but the exit call must still pair with the enter
            // call above.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            ThemeModeChildItem item = getItem(adapterPosition);
            if (item != null) {
                Context context = view.getContext();
                ListDetailActivity.Companion intentFactory = ListDetailActivity.Companion;
                // The detail intent gets the item's theme and name plus this adapter's edit mode,
                // class id and edit-or-save value.
                context.startActivity(intentFactory.createIntent(context, item.getTheme(), item.getName(), getEditMode(), getClassId(), getEditOrSave()));
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    public ThemeModeChildAdapter(String classId, int editOrSave) {
        this.classId = classId;
        this.editOrSave = editOrSave;
        this.itemWidth = (int) ((AppUtils.getScreenWidth() - AppUtils.dpToPx(100.0f)) / 3.0f);
    }

    private final void bindTitle(final ThemeModeChildViewHolder themeModeChildViewHolder, final int position) {
        // -1 is RecyclerView.NO_POSITION; such a position has no item, so nothing is bound.
        if (position == -1) {
            return;
        }
        final ThemeModeChildItem item = getItem(position);
        // Once the lookup has stored a title, the payload 1 rebind lands in the else branch, so
        // the lookup is not repeated while the title stays non-empty.
        if (TextUtils.isEmpty(item.getTitle())) {
            // The title is resolved off the main thread, then the row is rebound with the title payload
            themeModeChildViewHolder.setDisposable(Observable.fromCallable(new Callable<Boolean>() {
                @Override
                public final Boolean call() {
                    // The title is the formatted string filled with the count of page relations
                    // for this item's theme and position, and it is written onto the item from the
                    // io thread.
                    item.setTitle(AppUtils.getFormattedString(R.string.theme_mode_child_title,
                            ThemeModeChildAdapter.this.textResolver.countByThemeAndPosition(item.getTheme(), item.getPosition())));
                    return Boolean.TRUE;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public final void accept(Boolean bool) {
                    // Uses the position captured when the lookup started, and payload 1 so that
                    // only bindTitle runs again rather than the cover load.
                    ThemeModeChildAdapter.this.notifyItemChanged(position, 1);
                }
            }));
        } else {
            themeModeChildViewHolder.getName().setText(item.getTitle());
        }
    }

    private final void bindProgress(ThemeModeChildViewHolder themeModeChildViewHolder, int position) {
        int drawableRes;
        ThemeModeChildItem item = getItem(position);
        // A negative progress hides the label; the fragment uses -1 for this. Zero and
        // up show a formatted percent.
        if (item.getProgress() < 0.0f) {
            themeModeChildViewHolder.getProgress().setVisibility(View.GONE);
        } else {
            themeModeChildViewHolder.getProgress().setText(TypeMappersKt.formatPercent(item.getProgress()));
            // Only an exact 1.0 counts as done; for example, 0.5 shows the undone colour and icon.
            if (item.getProgress() == 1.0f) {
                themeModeChildViewHolder.getProgress().setTextColor(Color.parseColor("#1FD3E0"));
                drawableRes = R.drawable.ic_progress_done;
            } else {
                themeModeChildViewHolder.getProgress().setTextColor(Color.parseColor("#FF5E54"));
                drawableRes = R.drawable.ic_progress_undone;
            }
            // The icon goes in the left slot; the top, right and bottom slots are cleared.
            themeModeChildViewHolder.getProgress().setCompoundDrawables(AppUtils.getDrawable(drawableRes), null, null, null);
            themeModeChildViewHolder.getProgress().setVisibility(View.VISIBLE);
        }
        // The cover is reloaded on every progress bind, including payload 0 updates. It is
        // requested as a square of itemWidth by itemWidth pixels from the item's order, album,
        // sheet, page and child ids.
        ImageView cover = themeModeChildViewHolder.getCover();
        String orderId = item.getOrderId();
        String albumId = item.getAlbumId();
        String sheetId = item.getSheetId();
        String pageId = item.getPageId();
        String childId = item.getChildId();
        int size = this.itemWidth;
        AlbumImageRequest albumImageRequestBuild = new AlbumImageRequest(cover, orderId, albumId, sheetId, pageId, childId, null, null, null, size, size, null, 2496, null);
        AlbumImageLoader albumImageLoader = AlbumImageLoader.INSTANCE;
        albumImageLoader.display(albumImageRequestBuild, true);
    }

    public final String getClassId() {
        return this.classId;
    }

    public final boolean getEditMode() {
        return this.editMode;
    }

    public final int getEditOrSave() {
        return this.editOrSave;
    }

    @Override // com.soldelix.tonot.uibase.adapter.ItemListAdapter, androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(ThemeModeChildViewHolder themeModeChildViewHolder, int position) {
        // A full bind sets progress and cover first, then the title, which may start an
        // asynchronous lookup.
        super.onBindViewHolder(themeModeChildViewHolder, position);
        bindProgress(themeModeChildViewHolder, position);
        bindTitle(themeModeChildViewHolder, position);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onViewRecycled(ThemeModeChildViewHolder themeModeChildViewHolder) {
        super.onViewRecycled(themeModeChildViewHolder);
        // Disposing here stops a pending lookup from reaching its callback, which would otherwise
        // notify the old position after the holder shows another item.
        Disposable disposable = themeModeChildViewHolder.getDisposable();
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public final void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(ThemeModeChildViewHolder themeModeChildViewHolder, int position, List<Object> list) {
        // With no payload the full bind runs.
        if (list.isEmpty()) {
            super.onBindViewHolder(themeModeChildViewHolder, position, list);
            return;
        }
        // Payload 0 rebinds the progress, payload 1 the title
        for (Object obj : list) {
            // Payloads are handled in list order. Several queued updates can arrive together, and
            // any other value is ignored.
            if (Objects.equals(obj, 0)) {
                bindProgress(themeModeChildViewHolder, position);
            } else if (Objects.equals(obj, 1)) {
                bindTitle(themeModeChildViewHolder, position);
            }
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public ThemeModeChildViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View viewInflate = getInflater(viewGroup.getContext()).inflate(R.layout.item_theme_mode_child, viewGroup, false);
        return new ThemeModeChildViewHolder(viewInflate);
    }
}
