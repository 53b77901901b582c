/*
 * A bottom dialog that lists page themes with photo and text fill counts, built from the items
 * held in StashHolder and shown through a ThemeListAdapter. onCreate sets up the views and the
 * empty adapter, then loadData runs loadThemes on a ThreadManager worker. loadThemes builds the
 * ThemeItems and posts submitData to the main thread, which replaces the adapter's data. The mode
 * given at construction decides how the stash is read: mode 0 merges EditTextItems by page id,
 * while any other mode expects only SingleDetailItems and makes one theme per item. Tapping a row
 * sends its page id to the optional listener and closes the dialog.
 */
package album.theme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizalbum.adapter.ThemeListAdapter;
import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.SingleDetailItem;
import com.soldelix.bizalbum.model.ThemeItem;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.tools.StashHolder;

import com.soldelix.memory.R;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ThemeListDialog extends Dialog {
    private OnThemeSelectListener listener;
    private TextView titleView;
    private TextView rightView;
    private RecyclerView recyclerView;
    private ThemeListAdapter adapter;
    /**
     * 0 groups stashed edit items per page; any other value treats every stashed entry as a
     * SingleDetailItem.
     */
    private int mode;

    public ThemeListDialog(Context context,int mode){
        super(context, R.style.BottomDialog);
        this.mode = mode;
    }

    private void bindViews(){
        this.titleView = (TextView) findViewById(R.id.tv_title);
        this.rightView = (TextView) findViewById(R.id.tv_right);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    /**
     * Runs on the worker thread; data is filled only here and handed to the main thread at the
     * end.
     */
    private void loadThemes(final List<ThemeItem> data){
        if(this.mode == 0){
            // Edit items of the same page are merged into one theme entry.
            int i = 1;
            List<Object> list = StashHolder.takeItems();
            // Maps each page id to the ThemeItem already added for it, so later items of that page
            // add to its counts instead of adding a row.
            ArrayMap<String, ThemeItem> arrayMap = new ArrayMap<>();
            // Entries that are not EditTextItem are skipped in this mode.
            for (Object obj : list) {
                if (obj instanceof EditTextItem) {
                    EditTextItem editTextItem = (EditTextItem) obj;
                    int photoCurrent = 0;
                    int photoMax = 0;
                    int textCurrent = 0;
                    int textMax = 0;
                    for (ElementRelationInfo relationInfo : editTextItem.getElementRelationInfos()) {
                        if (relationInfo.isFullType()) {
                            if (relationInfo.getEdited() == 1) {
                                photoCurrent++;
                            }
                            photoMax++;
                        } else {
                            textMax++;
                            if (relationInfo.getEdited() == 1) {
                                textCurrent++;
                            }
                        }
                    }
                    // E.g. two items on one page with photo 1 of 2 and 2 of 3 give one row with
                    // photo 3 of 5; the first item's sheet id, title and order id are kept.
                    if (arrayMap.containsKey(editTextItem.getPageInfo().getPageId())) {
                        ThemeItem themeItem = arrayMap.get(editTextItem.getPageInfo().getPageId());
                        if (themeItem != null) {
                            themeItem.setPhotoCurrent(themeItem.getPhotoCurrent() + photoCurrent);
                            themeItem.setPhotoMax(themeItem.getPhotoMax() + photoMax);
                            themeItem.setTextCurrent(themeItem.getTextCurrent() + textCurrent);
                            themeItem.setTextMax(themeItem.getTextMax() + textMax);
                        }
                    } else {
                        // The title uses the running index, and the order id comes from the edit
                        // item rather than the page info.
                        ThemeItem themeItem2 = new ThemeItem(editTextItem.getSheetId(), AppUtils.getFormattedString(R.string.theme_index_format, Integer.valueOf(i)), photoCurrent, photoMax, textCurrent, textMax, editTextItem.getPageInfo().getPageId(), editTextItem.getPageInfo().getUserId(), editTextItem.getOrderId());
                        arrayMap.put(editTextItem.getPageInfo().getPageId(), themeItem2);
                        data.add(themeItem2);
                        i++;
                    }
                }
            }
        }else {
            List<Object> list = StashHolder.takeItems();
            for(int i =0;i<list.size();i++){
                // In this mode every entry must be a SingleDetailItem; any other type makes the
                // cast throw.
                SingleDetailItem item = (SingleDetailItem) list.get(i);
                // Titles follow stash position from 1, so if the item at index 1 is dropped for a
                // null page info, the shown titles are 1 and 3.
                int currentTheme = i+1;
                addThemeItem(data,item.getSheetId(),AppUtils.getFormattedString(R.string.theme_index_format,currentTheme),item.getElementRelationInfos(),item.getPageInfo());
            }
        }
        // The adapter is changed only on the main thread, so the finished list is posted there.
        ThreadManager.getInstance().runOnMainThread(()-> submitData(data));
    }

    private void submitData(final List<ThemeItem> data){
        // Replaces whatever the adapter held with this list.
        this.adapter.setNewData(data);
    }

    /**
     * i indexes the adapter's current data, which is the list given to submitData; the listener is
     * optional and the dialog closes either way.
     */
    private void onItemClick(BaseQuickAdapter baseQuickAdapter, View v, int i){
        ThemeItem ThemeItem = adapter.getData().get(i);
        if(this.listener != null) {
            this.listener.onSelect(ThemeItem.getPageId());
        }
        dismiss();
    }

    private void onCloseClick(View v){
        dismiss();
    }

    /**
     * Counts fill state for one page, e.g. relations full/edited, full/unedited and text/edited
     * give photo 1 of 2 and text 1 of 1; a null page info adds nothing.
     */
    private void addThemeItem(List<ThemeItem> list, String sheetId, String title, List<ElementRelationInfo> relationInfos, PageRelationInfo pageRelationInfo) {
        int textCurrent = 0;
        int textMax = 0;
        int photoMax = 0;
        int photoCurrent = 0;
        for (ElementRelationInfo elementRelationInfo : relationInfos) {
            if (elementRelationInfo.isFullType()) {
                if (elementRelationInfo.getEdited() == 1) {
                    photoCurrent++;
                }
                photoMax++;
            } else {
                textMax++;
                if (elementRelationInfo.getEdited() == 1) {
                    textCurrent++;
                }
            }
        }
        if (pageRelationInfo != null) {
            list.add(new ThemeItem(sheetId, title, photoCurrent, photoMax, textCurrent, textMax, pageRelationInfo.getPageId(), pageRelationInfo.getUserId(), pageRelationInfo.getOrderId()));
        }
    }

    private void loadData(){
        // Created here and filled only by loadThemes on the worker.
        final List<ThemeItem> data = new ArrayList<>();
        ThreadManager.getInstance().execute(()-> loadThemes(data));
    }

    /**
     * With no listener set, a tap only closes the dialog.
     */
    public void setListener(OnThemeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.dialog_theme_list);
        Window window = getWindow();
        // Without a window nothing is bound and no data is loaded.
        if (window == null) {
            return;
        }
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        bindViews();
        this.titleView.setText(AppUtils.getString(R.string.theme_list_title));
        // The adapter starts empty and is attached before loadData, so submitData always has an
        // adapter to fill.
        this.adapter = new ThemeListAdapter(new ArrayList<>());
        this.adapter.setOnItemClickListener((baseQuickAdapter, view, i) -> onItemClick(baseQuickAdapter, view, i));
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(this.adapter);
        this.rightView.setOnClickListener(view -> onCloseClick(view));
        loadData();
    }

    public interface OnThemeSelectListener {
        /**
         * Receives the page id of the tapped theme.
         */
        void onSelect(String pageId);
    }
}
