/*
 * Binds order page items to album-commit grid cells in a MultiType list. Each cell loads a cover
 * sized to a third of the usable screen width, fills in page count, child name, album name and
 * progress, and shows a select icon. Selection lives in the presenter's selectedItems list.
 * Tapping the icon toggles the item's membership, repaints only that cell with payload 101 and
 * asks the presenter to notify its view. Tapping the cell opens SingleWorkActivity with this
 * binder's class id, mode and sheet type. The payload bind path lets select-mode and selection
 * changes redraw the icon without reloading the cover.
 */
package com.soldelix.growalbum.ui.albumcommit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.album.label.TypeMappersKt;
import com.soldelix.bizalbum.model.WaitCommitDataItem;
import app.util.AppUtils;
import com.soldelix.memory.R;
import app.album.render.AlbumImageLoader;
import app.album.render.AlbumImageRequest;
import com.soldelix.growalbum.ui.albumcommit.fragment.CommittedPresenter;
import com.soldelix.growalbum.ui.singlework.SingleWorkActivity;
import com.soldelix.libimage.BaseImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import me.drakeet.multitype.MultiTypeAdapter;

import java.util.List;

public final class WaitCommitAdapter extends me.drakeet.multitype.ItemViewBinder<WaitCommitDataItem, WaitCommitAdapter.ItemHolder> {
   private final String classId;
   /**
    * Cover width in pixels, fixed at construction as (screen width − 100dp) / 3; for example, a
    * 1080 px screen at density 3 gives (1080 − 300) / 3 = 260.
    */
   private final int coverWidth;
   /**
    * Compared with 6 to decide both whether select icons can appear and which work type openWork
    * passes to the work screen.
    */
   private final int mode;
   private final CommittedPresenter presenter;
   private final int sheetType;

   public WaitCommitAdapter(String classId, int mode, int sheetType, CommittedPresenter presenter) {
      this.classId = classId;
      this.mode = mode;
      this.sheetType = sheetType;
      this.presenter = presenter;
      this.coverWidth = (int)((AppUtils.getScreenWidth() - AppUtils.dpToPx(100.0F)) / 3.0F);
   }

   /**
    * These static accessors let the ItemHolder click callbacks read the enclosing binder's adapter
    * and constructor values.
    */
   public static final MultiTypeAdapter getAdapter(WaitCommitAdapter adapter) {
      return adapter.getAdapter();
   }

   public static final int getSheetType(WaitCommitAdapter adapter) {
      return adapter.sheetType;
   }

   public static final String getClassId(WaitCommitAdapter adapter) {
      return adapter.classId;
   }

   public static final int getMode(WaitCommitAdapter adapter) {
      return adapter.mode;
   }

   /**
    * The select icon is shown only while the presenter is in select mode and this binder's mode is
    * 6; otherwise it is GONE and takes no space.
    */
   private final void bindSelectVisibility(WaitCommitAdapter.ItemHolder holder, WaitCommitDataItem item) {
      if (this.presenter.isSelectMode() && this.mode == 6) {
         holder.getSelectView().setVisibility(View.VISIBLE);
      } else {
         holder.getSelectView().setVisibility(View.GONE);
      }

   }

   /**
    * The icon follows whether the presenter's selectedItems contains the item, a check that uses
    * the list's equality test rather than the row position.
    */
   private final void bindSelectState(WaitCommitAdapter.ItemHolder holder, WaitCommitDataItem item) {
      if (this.presenter.getSelectedItems().contains(item)) {
         holder.getSelectView().setImageResource(R.drawable.ic_selected);
      } else {
         holder.getSelectView().setImageResource(R.drawable.ic_unselected);
      }

   }

   public final CommittedPresenter getPresenter() {
      return this.presenter;
   }

   @Override
   protected void onBindViewHolder(WaitCommitAdapter.ItemHolder holder, WaitCommitDataItem item) {
      // Keeps the page's aspect ratio at the fixed cover width: a 600×900 page with width 260 gets
      // 900 × 260 / 600 = 390, which is rounded before it goes into the request.
      float coverHeight = item.getHeight() * this.coverWidth / item.getWidth();
      // The cover request is keyed by the item's order, album, sheet, page and child ids and is
      // sized to the computed cell.
      AlbumImageRequest request = new AlbumImageRequest(holder.getCover(), item.getOrderId(), item.getAlbumId(), item.getSheetId(), item.getPageId(), item.getChildId(), null, null, null, this.coverWidth, kotlin.math.MathKt.roundToInt(coverHeight), null, 2496, null);
      AlbumImageLoader.INSTANCE.loadImage(request, true);
      holder.getPageCountView().setText((CharSequence)AppUtils.getFormattedString(R.string.album_page_count, Integer.valueOf(item.getPageCount())));
      holder.getNameView().setText((CharSequence)item.getChildName());
      holder.getAlbumNameView().setText((CharSequence)item.getAlbumName());
      holder.getProgressView().setText((CharSequence)TypeMappersKt.formatPercent(item.getProgress()));
      // Both select bindings run on every full bind, so a recycled holder never keeps the previous
      // item's icon state.
      this.bindSelectVisibility(holder, item);
      this.bindSelectState(holder, item);
   }

   @Override
   protected void onBindViewHolder(WaitCommitAdapter.ItemHolder holder, WaitCommitDataItem item, List<Object> payloads) {
      // With no payloads, the base binder falls through to the full two-argument bind; otherwise
      // only the icon parts named by each payload are redrawn, and other payload values are
      // ignored.
      if (payloads.isEmpty()) {
         super.onBindViewHolder(holder, item, payloads);
      } else {
         // 100 refreshes the select mode, 101 the selection state
         for (Object payload : payloads) {
            if (kotlin.jvm.internal.Intrinsics.areEqual(payload, 100)) {
               this.bindSelectVisibility(holder, item);
            } else if (kotlin.jvm.internal.Intrinsics.areEqual(payload, 101)) {
               this.bindSelectState(holder, item);
            }
         }
      }
   }

   @Override
   protected WaitCommitAdapter.ItemHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
      // attachToRoot is false because RecyclerView adds the view itself, but the parent still
      // supplies the layout params.
      View view = inflater.inflate(R.layout.item_album_commit, parent, false);
      return new WaitCommitAdapter.ItemHolder(view);
   }

   /**
    * An inner, non-static class, so its click listeners can reach the enclosing binder's adapter
    * and presenter.
    */
   public final class ItemHolder extends RecyclerView.ViewHolder {
      private BaseImageView cover;
      private TextView nameView;
      private TextView pageCountView;
      private TextView progressView;
      private TextView albumNameView;
      private ImageView selectView;

      public ItemHolder(View itemView) {
         super(itemView);
         View v = itemView.findViewById(R.id.cover);
         this.cover = (BaseImageView)v;
         v = itemView.findViewById(R.id.page_count);
         this.pageCountView = (TextView)v;
         v = itemView.findViewById(R.id.name);
         this.nameView = (TextView)v;
         v = itemView.findViewById(R.id.tv_album_name);
         this.albumNameView = (TextView)v;
         v = itemView.findViewById(R.id.progress);
         this.progressView = (TextView)v;
         v = itemView.findViewById(R.id.select);
         this.selectView = (ImageView)v;
         // Starts unselected until the first bind sets the real state.
         this.selectView.setImageResource(R.drawable.ic_unselected);
         itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               NBSActionInstrumentation.onClickEventEnter(it, this);
               WaitCommitAdapter.ItemHolder.onItemClicked(WaitCommitAdapter.ItemHolder.this, itemView);
               NBSActionInstrumentation.onClickEventExit();
            }
         });
         this.selectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
               NBSActionInstrumentation.onClickEventEnter(it, this);
               // getAdapterPosition returns -1 while the holder is being removed or a layout is
               // pending; the tap is then dropped, with the instrumentation exit still called.
               int position = WaitCommitAdapter.ItemHolder.this.getAdapterPosition();
               if (position == -1) {
                  NBSActionInstrumentation.onClickEventExit();
               } else {
                  MultiTypeAdapter adapter = WaitCommitAdapter.getAdapter(WaitCommitAdapter.this);
                  // The item is read again from the adapter's list at the current position rather
                  // than from a stored reference, so a shifted list still toggles the tapped row.
                  Object data = adapter.getItems().get(position);
                  if (data instanceof WaitCommitDataItem) {
                     if (WaitCommitAdapter.this.getPresenter().getSelectedItems().contains(data)) {
                        WaitCommitAdapter.this.getPresenter().getSelectedItems().remove(data);
                     } else {
                        WaitCommitAdapter.this.getPresenter().getSelectedItems().add((WaitCommitDataItem)data);
                     }

                     // Payload 101 makes onBindViewHolder redraw only the select icon;
                     // notifySelected then tells the presenter's view that the selection changed.
                     WaitCommitAdapter.getAdapter(WaitCommitAdapter.this).notifyItemChanged(position, Integer.valueOf(101));
                     WaitCommitAdapter.this.getPresenter().notifySelected();
                  }

                  NBSActionInstrumentation.onClickEventExit();
               }
            }
         });
      }

      public static final void onItemClicked(WaitCommitAdapter.ItemHolder holder, View view) {
         holder.openWork(view);
      }

      private final void openWork(View view) {
         // The same -1 guard applies, so a tap on a row that is being removed opens nothing.
         int position = this.getAdapterPosition();
         if (position == -1) {
            return;
         }
         MultiTypeAdapter adapter = WaitCommitAdapter.getAdapter(WaitCommitAdapter.this);
         Object data = adapter.getItems().get(position);
         if (data instanceof WaitCommitDataItem) {
            // Work type is 3 when mode is 6 and 1 otherwise; the mode itself is passed to the
            // intent as well.
            int workType = WaitCommitAdapter.getMode(WaitCommitAdapter.this) == 6 ? 3 : 1;
            Context context = view.getContext();
            Context intentContext = view.getContext();
            WaitCommitDataItem item = (WaitCommitDataItem)data;
            context.startActivity(SingleWorkActivity.Companion.createIntent(intentContext, item.getAlbumId(), item.getChildId(), WaitCommitAdapter.getClassId(WaitCommitAdapter.this), item.getOrderId(), WaitCommitAdapter.getMode(WaitCommitAdapter.this), workType, WaitCommitAdapter.getSheetType(WaitCommitAdapter.this)));
         }

      }

      public final BaseImageView getCover() {
         return this.cover;
      }

      public final ImageView getSelectView() {
         return this.selectView;
      }

      public final TextView getAlbumNameView() {
         return this.albumNameView;
      }

      public final TextView getNameView() {
         return this.nameView;
      }

      public final TextView getPageCountView() {
         return this.pageCountView;
      }

      public final TextView getProgressView() {
         return this.progressView;
      }
   }
}
