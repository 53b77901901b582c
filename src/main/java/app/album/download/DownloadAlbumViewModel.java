/*
 * Downloads a set of album layout or background packages and then a set of fonts, running at most
 * five downloads at a time, and reports progress as a TaskState in LiveData. startDownload runs a
 * loop on a background thread that takes a semaphore permit before each download. Each item's
 * success or failure callback gives the permit back. Between the two phases the loop waits until
 * all five permits are free again. Each successful package is saved once, as a background or a
 * layout record, and dismiss unblocks the loop so that it stops.
 */
package app.album.download;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import album.batch.AlbumZipUtils;
import app.data.local.AlbumBackgroundInfo;
import app.data.local.AlbumLayoutInfo;

import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.ThreadManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Registered as the task listener on every item it starts, so a single callback can come from any
 * album or font item.
 */
public final class DownloadAlbumViewModel extends ViewModel implements Downloadable.OnTaskChangeListener {


    /**
     * 下载任务状态
     */
    public enum TaskState {
        /**
         * 下载中
         */
        DOWNLOADING,
        /**
         * 成功
         */
        SUCCESS,
        /**
         * 失败
         */
        FAILED
    }


    /**
     * 需要下载的布局内容
     */
    private final List<QueryTemplatItem.LlOrBlItem> albumItems;
    /**
     * 需要下载的字体
     */
    private final List<FontItem> fontItems;

    /**
     * Holds only the latest state, so a FAILED value can be replaced by SUCCESS from another
     * item's later callback.
     */
    private final MutableLiveData<TaskState> taskState;

    /**
     * 下载并发控制
     */
    private Semaphore mSemaphore;

    /**
     * Fonts whose download was started and whose permit has not been released yet.
     */
    private final List<FontItem> startedFonts = Collections.synchronizedList(new ArrayList<FontItem>());

    /**
     * Set by dismiss; the download thread starts nothing more afterwards.
     */
    private volatile boolean dismissed;

    public DownloadAlbumViewModel(List<? extends QueryTemplatItem.LlOrBlItem> albumItems, List<FontItem> fontItems) {
        this.albumItems = (List<QueryTemplatItem.LlOrBlItem>) albumItems;
        this.fontItems = fontItems;
        this.taskState = new MutableLiveData<>();
        // Five permits cap concurrent downloads; the loop's full drains and the release in dismiss
        // use the same count of five.
        this.mSemaphore = new Semaphore(5);
    }


    /**
     * Either target may be null, and only the non-null one is filled; layout records also get
     * album type, cover, photo count, tags and school ids.
     */
    private void copyItemFields(AlbumLayoutInfo layoutInfo,
                                AlbumBackgroundInfo backInfo,
                                QueryTemplatItem.LlOrBlItem item) {
        if (backInfo != null) {
            backInfo.setName(item.getN());
            backInfo.setMd5(item.getPm());
            backInfo.setId(item.getId());
            backInfo.setType(item.getT());
            backInfo.setUnPath(item.getUnZipPath());
            backInfo.setPath(item.getPp());
            backInfo.setSdkVersion(item.getSv());
            backInfo.setVersion(item.getV());
        }
        if (layoutInfo != null) {
            layoutInfo.setName(item.getN());
            layoutInfo.setMd5(item.getPm());
            layoutInfo.setId(item.getId());
            layoutInfo.setType(item.getT());
            layoutInfo.setUnPath(item.getUnZipPath());
            layoutInfo.setPath(item.getPp());
            layoutInfo.setSdkVersion(item.getSv());
            layoutInfo.setVersion(item.getV());
            layoutInfo.setAlbumType(item.getAt());
            layoutInfo.setCoverPath(item.getCp());
            layoutInfo.setPhotoCount(item.getC());
            AlbumZipUtils.INSTANCE.copyTagInfo(layoutInfo, item);
            layoutInfo.setSchoolIds(item.getSt());
        }
    }


    // 依次下载布局和字体，最多同时下载 5 个
    private final Runnable downloadTask =
            new Runnable() {
                @Override
                public void run() {
                    for (QueryTemplatItem.LlOrBlItem item : albumItems) {
                        // Items that have already succeeded take no permit and only drop the
                        // listener.
                        if (item.isSucceed()) {
                            item.removeOnTaskChangeListener(DownloadAlbumViewModel.this);
                        } else {
                            // Blocks while five downloads are running; it is woken by a success or
                            // failure callback, or by dismiss.
                            mSemaphore.acquireUninterruptibly();
                            // Checked after acquiring, because the permit may have come from the
                            // release in dismiss rather than from a finished download.
                            if (dismissed) {
                                return;
                            }
                            ThreadManager.getInstance().execute(new Runnable() {
                                @Override
                                public final void run() {
                                    // The listener is added before startDownload so that the first
                                    // callback already reaches this object.
                                    item.addOnTaskChangeListener(DownloadAlbumViewModel.this);
                                    item.startDownload();
                                }
                            });
                        }
                    }
                    // Returns only when all five permits are back, so every started layout
                    // download has reported; for example, with three running it waits for three
                    // releases.
                    mSemaphore.acquireUninterruptibly(5);
                    if (dismissed) {
                        return;
                    }
                    // The drained semaphore now holds zero permits, so fonts use a fresh one;
                    // callbacks read the field when they release and so hit the new one.
                    mSemaphore = new Semaphore(5);
                    for (FontItem item : fontItems) {
                        if (item.isSucceed()) {
                            item.removeOnTaskChangeListener(DownloadAlbumViewModel.this);
                        } else {
                            mSemaphore.acquireUninterruptibly();
                            if (dismissed) {
                                return;
                            }
                            // Recorded before launch so that onLoadSuccess releases exactly one
                            // permit per started font.
                            startedFonts.add(item);
                            ThreadManager.getInstance().execute(new Runnable() {
                                @Override
                                public final void run() {
                                    item.addOnTaskChangeListener(DownloadAlbumViewModel.this);
                                    item.startDownload();
                                }
                            });
                        }
                    }

                    // Waits for the started font downloads to report before the task ends.
                    mSemaphore.acquireUninterruptibly(5);
                }
            };

    @Override
    public void onZipProgress(int progress) {
    }

    /**
     * Any item's success triggers a rescan of all items; the hasSave flag makes each package save
     * and release its permit only once.
     */
    @Override
    public void onLoadSuccess() {
        for (QueryTemplatItem.LlOrBlItem item : albumItems) {
            if (item.isSucceed()) {
                item.removeOnTaskChangeListener(DownloadAlbumViewModel.this);
            }
            if (item.isSucceed() && !item.isHasSave()) {
                // From value 1 is saved as a background record in the script store; any other
                // value is saved as a layout record in the setting store.
                if (item.getFrom() == 1) {
                    AlbumBackgroundInfo backInfo = new AlbumBackgroundInfo();
                    copyItemFields(null, backInfo, item);
                    DataCenter.getScriptStore().save(backInfo);
                } else {
                    AlbumLayoutInfo layoutInfo = new AlbumLayoutInfo();
                    copyItemFields(layoutInfo, null, item);
                    CharSequence id = layoutInfo.getId();
                    // A layout with a null or empty id is not stored, but its permit is still
                    // released and it is marked as saved.
                    if (id != null && id.length() != 0) {
                        DataCenter.getSettingStore().save(layoutInfo);
                    }
                }
                mSemaphore.release();
                item.setHasSave(true);
            }
        }
        for (FontItem item : fontItems) {
            if (item.isSucceed()) {
                item.removeOnTaskChangeListener(DownloadAlbumViewModel.this);
                // remove returns true only the first time, so repeated callbacks cannot release
                // extra permits, and fonts that were never started release none.
                if (startedFonts.remove(item)) {
                    mSemaphore.release();
                }
            }
        }
        taskState.setValue(TaskState.SUCCESS);
    }

    @Override
    public void onLoadFail() {
        // Each failure callback returns one permit, so the loop goes on past failed items.
        taskState.setValue(TaskState.FAILED);
        mSemaphore.release();
    }

    @Override
    public void onDownloading() {
        taskState.setValue(TaskState.DOWNLOADING);
    }


    /**
     * Listeners are removed first, then the flag is set before release(5), so the woken loop sees
     * it and returns without starting more.
     */
    public final void dismiss() {
        com.winom.olog.Log.info("DownloadAlbumDialog", "dismiss, album size: " + albumItems.size() + ", font size: " + fontItems.size());
        for (QueryTemplatItem.LlOrBlItem item : albumItems) {
            item.removeOnTaskChangeListener(DownloadAlbumViewModel.this);
        }
        for (FontItem item : fontItems) {
            item.removeOnTaskChangeListener(DownloadAlbumViewModel.this);
        }
        dismissed = true;
        mSemaphore.release(5);
    }

    public final List<QueryTemplatItem.LlOrBlItem> getAlbumItems() {
        return albumItems;
    }

    public final MutableLiveData<TaskState> getTaskState() {
        return taskState;
    }

    public final List<FontItem> getFontItems() {
        return fontItems;
    }

    /**
     * Runs on a pool thread because the loop blocks on the semaphore.
     */
    public final void startDownload() {
        ThreadManager.getInstance().execute(downloadTask);
    }

}
