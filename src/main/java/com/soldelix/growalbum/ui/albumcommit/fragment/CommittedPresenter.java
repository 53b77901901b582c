/*
 * Loads the album pages whose orders are in the current state, turns each one into a
 * WaitCommitDataItem and hands the list to the view. It keeps that list current through two DAO
 * change listeners and can revoke the audit of the selected orders. loadItems runs the query and
 * builds the items on an io thread, then delivers them on the main thread. The listeners are added
 * in onCreate and removed in onDestroy; both rebuild items through buildItem and post an update or
 * a removal to the view. selectedItems is shared with the adapter, which toggles its entries, and
 * revokeSelected reads it.
 */
package com.soldelix.growalbum.ui.albumcommit.fragment;

import android.annotation.SuppressLint;

import com.soldelix.bizalbum.model.WaitCommitDataItem;
import album.storage.AlbumChildInfo;
import album.storage.ElementRelationDao;
import album.storage.PageRelationDao;
import album.storage.PageRelationInfo;
import app.data.base.BaseDao;
import app.album.db.AlbumDatabaseManager;
import app.album.db.AlbumOrderDao;
import com.soldelix.growalbum.net.IGrowAlbumService;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.RetrofitClient;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class CommittedPresenter extends BasePresenter<CommittedView> {
   private final AlbumOrderDao repository;
   private final PageRelationDao database;
   private final ElementRelationDao progressRepository;
   /**
    * Page-count cache keyed by album|user|order. It is synchronized because buildItem is called
    * from the io-thread load as well as from DAO listener callbacks.
    */
   private final Map<String, Integer> pageCounts;
   /**
    * Cache from album id to album name, filled by buildItem and never evicted, so an album keeps
    * the first name read for the life of this presenter.
    */
   private final Map<String, String> albumNames;
   private final IGrowAlbumService service;
   /**
    * Read by the adapter to decide whether select icons show; setting it here does not redraw any
    * rows.
    */
   private boolean selectMode;
   /**
    * Order state used to filter the list: loadItems queries with it, and the listeners compare
    * each rebuilt item against it. It defaults to 2.
    */
   private int state;
   private int pageSize;
   /**
    * Sent with revoke requests; it stays empty until setUserId is called.
    */
   private String userId;
   /**
    * Shared, mutable selection: the adapter adds and removes items on taps, and revokeSelected
    * reads it to build the request.
    */
   private final ArrayList<WaitCommitDataItem> selectedItems;
   private final BaseDao.ChangeListener<String, AlbumChildInfo> orderListener;
   private final BaseDao.ChangeListener<Long, PageRelationInfo> albumListener;

   public CommittedPresenter(CommittedView View) {
      super(View);
      this.repository = AlbumDatabaseManager.INSTANCE.getAlbumDao();
      this.database = AlbumDatabaseManager.INSTANCE.getPageDao();
      this.progressRepository = AlbumDatabaseManager.INSTANCE.getElementDao();
      this.pageCounts = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
      this.albumNames = Collections.synchronizedMap(new LinkedHashMap<String, String>());
      this.service = RetrofitClient.instance().createApiService(IGrowAlbumService.class);
      this.state = 2;
      this.pageSize = 4;
      this.userId = "";
      this.selectedItems = new ArrayList<>();
      // The listeners are kept as fields so that onDestroy removes the same instances that
      // onCreate added.
      this.orderListener = new OrderListener<>(this);
      this.albumListener = new LongOrderListener<>(this);
   }

   public static final IGrowAlbumService getGrowAlbumService(CommittedPresenter presenter) {
      return presenter.service;
   }

   public static final PageRelationDao getDatabase(CommittedPresenter presenter) {
      return presenter.database;
   }

   public static final WaitCommitDataItem convertItem(CommittedPresenter presenter, PageRelationInfo item) {
      return presenter.buildItem(item);
   }

   /**
    * Builds one display item from a page row. Album name is cached per album id and page count per
    * album, user and order for the presenter's lifetime, so only the first matching page queries
    * them. Child name, state and progress are read on every call.
    */
   private final WaitCommitDataItem buildItem(PageRelationInfo item) {
      // May be null when no order row exists; the album name then falls back to empty, and the
      // child name and state keep their constructor defaults.
      AlbumChildInfo albumChildInfo = this.repository.findByOrderId(item.getOrderId());
      WaitCommitDataItem dataItem = new WaitCommitDataItem(item.getOrderId(), item.getAlbumId(), item.getUserId(), item.getSheetId(), item.getPageId(), -1.0f, 0, null, null, 0, false, item.getWidth(), item.getHeight(), 4);
      if (this.albumNames.containsKey(item.getAlbumId())) {
         String cachedName = this.albumNames.get(item.getAlbumId());
         // A null cached value is read as an empty name.
         if (cachedName == null) {
            cachedName = "";
         }

         dataItem.setAlbumName(cachedName);
      } else {
         String albumName = "";
         if (albumChildInfo != null) {
            String childAlbumName = albumChildInfo.getAlbumName();
            if (childAlbumName != null) {
               albumName = childAlbumName;
            }
         }

         dataItem.setAlbumName(albumName);
         this.albumNames.put(item.getAlbumId(), dataItem.getAlbumName());
      }

      // For example, album a1, user u1 and order o1 give the key a1|u1|o1.
      String countKey = item.getAlbumId() + "|" + item.getUserId() + "|" + item.getOrderId();
      if (this.pageCounts.containsKey(countKey)) {
         Integer cachedCount = this.pageCounts.get(countKey);
         // A null cached count is read as 0.
         dataItem.setPageCount(cachedCount != null ? cachedCount : 0);
      } else {
         // Counted and cached by album, user and order, so later items of the same order reuse
         // this first count.
         dataItem.setPageCount(this.database.countByKeys(item.getAlbumId(), item.getUserId(), item.getOrderId()));
         this.pageCounts.put(countKey, dataItem.getPageCount());
      }

      if (albumChildInfo != null) {
         dataItem.setChildName(albumChildInfo.getChildName());
         dataItem.setState(albumChildInfo.getState());
      }

      // Progress is always read fresh for the order, so a rebuilt item reflects the latest edits.
      dataItem.setProgress(this.progressRepository.getEditedRatioForOrder(item.getOrderId()));
      return dataItem;
   }

   public final int getPageSize() {
      return this.pageSize;
   }

   public final String getUserId() {
      return this.userId;
   }

   public final boolean isSelectMode() {
      return this.selectMode;
   }

   public final ArrayList<WaitCommitDataItem> getSelectedItems() {
      return this.selectedItems;
   }

   public final int getState() {
      return this.state;
   }

   @SuppressLint({"CheckResult"})
   public final void loadItems() {
      // The query and every buildItem call run off the main thread, because each item needs
      // several DAO lookups.
      Observable.fromCallable(new Callable<List<WaitCommitDataItem>>() {
         @Override
         public final List<WaitCommitDataItem> call() {
            List<WaitCommitDataItem> data = new ArrayList<>();
            // Uses the state as it is when the load runs; changing the state later needs another
            // loadItems call.
            for (PageRelationInfo info : CommittedPresenter.getDatabase(CommittedPresenter.this).findByStateInAlbumOrder(CommittedPresenter.this.getState())) {
               data.add(CommittedPresenter.convertItem(CommittedPresenter.this, info));
            }

            return data;
         }
      }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<List<WaitCommitDataItem>>() {
         @Override
         public final void accept(List<WaitCommitDataItem> items) {
            // The view may be detached by the time the result arrives; the result is then dropped.
            CommittedView view = (CommittedView)CommittedPresenter.this.getView();
            if (view != null) {
               view.loadSuccess(items);
            }

         }
      }, new io.reactivex.functions.Consumer<Throwable>() {
         @Override
         public final void accept(Throwable throwable) {
            // A failed load keeps the list the view already shows.
         }
      });
   }

   public final void notifySelected() {
      CommittedView view = (CommittedView)this.getView();
      if (view != null) {
         view.onSelect();
      }

   }

   /**
    * Sends every selected order to the revoke call on a ThreadManager worker. blockingFirst waits
    * for the response, so this work must stay off the main thread.
    */
   public final void revokeSelected() {
      ThreadManager.getInstance().execute(new Runnable() {
         @Override
         public final void run() {
            // Order ids and child ids are collected into parallel lists in selection order, so
            // index i in each list belongs to the same item.
            ArrayList orderIds = new ArrayList();
            ArrayList childIds = new ArrayList();
            for (WaitCommitDataItem it : CommittedPresenter.this.getSelectedItems()) {
               orderIds.add(it.getOrderId());
               childIds.add(it.getChildId());
            }

            BaseResponse rsp = null;
            try {
               rsp = (BaseResponse)CommittedPresenter.getGrowAlbumService(CommittedPresenter.this).revokeAudit(new IGrowAlbumService.RevokeAuditItem(CommittedPresenter.this.getUserId(), orderIds, childIds)).blockingFirst();
            } catch (Exception e) {
               // A thrown request leaves rsp null, which leads to the failure branch below.
               Logger2.logException("CommittedPresenter", "revoke fail", e);
            }

            // Only errCode 0 counts as success; any other code, or a null response, reports
            // onCommitFailed.
            if (rsp != null && rsp.errCode == 0) {
               for (String orderId : (ArrayList<String>)orderIds) {
                  // Each revoked order's local state is set back to 2 in the album DAO before the
                  // view is told.
                  AlbumDatabaseManager.INSTANCE.getAlbumDao().setState(orderId, 2);
               }

               CommittedPresenter.this.postIfViewAlive(new Runnable() {
                  @Override
                  public final void run() {
                     CommittedView view = (CommittedView)CommittedPresenter.this.getView();
                     if (view != null) {
                        // The view receives the same order-id list that was sent to the service.
                        view.onRevokeSuccess(orderIds);
                     }

                  }
               });
            } else {
               CommittedPresenter.this.postIfViewAlive(new Runnable() {
                  @Override
                  public final void run() {
                     CommittedView view = (CommittedView)CommittedPresenter.this.getView();
                     if (view != null) {
                        view.onCommitFailed();
                     }

                  }
               });
            }

         }
      }, new ThreadManager.ExceptionCallback() {
         @Override
         public final void onError(Exception e) {
            // An exception that escapes the runnable ends the same way as a rejected response,
            // with onCommitFailed.
            Logger2.log("CommittedPresenter", "revoke error " + e);
            CommittedPresenter.this.postIfViewAlive(new Runnable() {
               @Override
               public final void run() {
                  CommittedView view = (CommittedView)CommittedPresenter.this.getView();
                  if (view != null) {
                     view.onCommitFailed();
                  }

               }
            });
         }
      });
   }

   public final void setPageSize(int pageSize) {
      this.pageSize = pageSize;
   }

   public final void setUserId(String userId) {
      this.userId = userId;
   }

   public final void setSelectMode(boolean selectMode) {
      this.selectMode = selectMode;
   }

   public final void setState(int state) {
      this.state = state;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Both registrations use type 2 and must match the removal calls in onDestroy; otherwise the
      // DAOs would keep calling a destroyed presenter.
      this.repository.addListener(2, this.orderListener);
      this.database.addListener(2, this.albumListener);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      this.repository.removeListener(2, this.orderListener);
      this.database.removeListener(2, this.albumListener);
   }
}
