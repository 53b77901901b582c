/*
 * A bottom dialog that lists page themes built from the items held in StashHolder. onCreate
 * inflates and binds the views, registers row delegates for ThemeItem and ListDetailTitleItem,
 * then calls loadItems. loadItems turns each stashed item, on a ThreadManager worker, into a title
 * row or a ThemeItem carrying photo and text fill counts, and appends the result to the adapter on
 * the main thread. The fromDatabase flag decides whether stashed list titles are kept and whether
 * element relations come from the database or from the item. Tapping a theme passes its page and
 * order ids to the listener and dismisses the dialog.
 */
package album.theme.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.bizalbum.model.EditTextItem;
import com.soldelix.bizalbum.model.EditTitleItem;
import com.soldelix.bizalbum.model.ListDetailItem;
import com.soldelix.bizalbum.model.ListDetailTitleItem;
import com.soldelix.bizalbum.model.ThemeItem;
import com.soldelix.bizalbum.ui.listdetail.adapter.ListDetailTitleDelegate;
import com.soldelix.bizalbum.ui.listdetail.adapter.ThemeDelegate;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.TypedItemList;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import com.soldelix.memory.R;
import album.storage.ElementRelationInfo;
import album.storage.PageRelationInfo;
import album.storage.AlbumDatabaseManager;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ListDetailDialog extends Dialog implements ThemeDelegate.ThemeItemClickListener
{
    /**
     * Only stores the listener and the source flag; no views exist until onCreate runs.
     */
    public ListDetailDialog(Context context, boolean fromDatabase, OnOrderSelectListener onOrderSelectListener, int i)
    {
        super(context, R.style.BottomDialog);

        // onItemClick calls this listener without a null check, so callers must pass a non-null
        // one.
        this.listener = onOrderSelectListener;
        this.fromDatabase = fromDatabase;
    }

    private OnOrderSelectListener listener;

    private TextView titleView;

    private TextView rightView;

    private RecyclerView recyclerView;

    private TypedItemList adapter;

    /**
     * When true, stashed ListDetailTitleItems are dropped and relations are looked up by page
     * theme in the database; ThemeDelegate receives the same flag.
     */
    private boolean fromDatabase;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; the casts
     * assume these ids are two TextViews and a RecyclerView.
     */
    private final void bindViews()
    {
        View title = findViewById(R.id.tv_title);
        this.titleView = (TextView) title;
        View right = findViewById(R.id.tv_right);
        this.rightView = (TextView) right;
        View list = findViewById(R.id.recycler_view);
        this.recyclerView = (RecyclerView) list;
    }

    /**
     * Counts fill state for one page, e.g. relations full/edited, full/unedited and text/edited
     * give photo 1 of 2 and text 1 of 1.
     */
    private final void addThemeItem(
        List<Object> list,
        String sheetId,
        String title,
        List<ElementRelationInfo> relationInfos,
        PageRelationInfo pageRelationInfo
    ) {
        Iterator<ElementRelationInfo> it = relationInfos.iterator();
        int textCurrent = 0;
        int textMax = 0;
        int photoMax = 0;
        int photoCurrent = 0;
        // Full-type elements are photo slots, the others text slots; edited ones count as filled.
        while (it.hasNext()) {
            ElementRelationInfo next = it.next();
            if (next.isFullType()) {
                if (next.getEdited() == 1) {
                    photoCurrent++;
                }
                photoMax++;
            }
            else {
                textMax++;
                if (next.getEdited() == 1) {
                    textCurrent++;
                }
            }
        }

        // The page, user and order ids all come from the page info, so a null one drops the entry
        // even though its counts were computed.
        if (pageRelationInfo != null) {
            list.add(new ThemeItem(sheetId, title, photoCurrent, photoMax, textCurrent, textMax, pageRelationInfo.getPageId(), pageRelationInfo.getUserId(), pageRelationInfo.getOrderId()));
        }
    }

    /**
     * items is filled only on the worker and read only in the runnable posted at the end, so the
     * list is complete before the adapter sees it.
     */
    private final void loadItems()
    {
        List items = new ArrayList();
        ThreadManager.getInstance().execute((new Runnable() {
            @Override
            public void run() {
                // The stash is the only input; objects of any type not matched below fall through
                // every branch and are skipped.
                List<Object> stashed = StashHolder.takeItems();
                for (Object obj : stashed) {
                    if (obj instanceof ListDetailTitleItem) {
                        if (!fromDatabase) {
                            items.add(obj);
                        }
                    }
                    else if (obj instanceof EditTitleItem) {
                        // Edit titles are rebuilt as list titles so the registered
                        // ListDetailTitleDelegate can render them.
                        items.add(new ListDetailTitleItem(((EditTitleItem) obj).getTitle(), ((EditTitleItem) obj).getPageInfo()));
                    }
                    else if (obj instanceof ListDetailItem) {
                        List relationInfos = new ArrayList();
                        // Database mode takes the relations for the page's theme, passed as a
                        // string key, in place of the relations carried on the item.
                        if (fromDatabase) {
                            relationInfos.addAll(AlbumDatabaseManager.INSTANCE.getElementRelationDao().findElementsByTheme(String.valueOf(((ListDetailItem) obj).getPageInfo().getTheme())));
                        }
                        else {
                            relationInfos.addAll(((ListDetailItem) obj).getElementRelationInfos());
                        }
                        addThemeItem(items, ((ListDetailItem) obj).getSheetId(), ((ListDetailItem) obj).getPageName(), relationInfos, ((ListDetailItem) obj).getPageInfo());
                    }
                    else if (obj instanceof EditTextItem) {
                        // Edit text items always use their own relations, whatever fromDatabase
                        // says.
                        addThemeItem(items, ((EditTextItem) obj).getSheetId(), ((EditTextItem) obj).getTitle(), ((EditTextItem) obj).getElementRelationInfos(), ((EditTextItem) obj).getPageInfo());
                    }
                }
                ThreadManager.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // All rows are appended in one call and the whole list is redrawn once;
                        // adapter is already set because onCreate creates it before loadItems.
                        adapter.appendAll(items);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }));
    }

    /**
     * Called through ThemeDelegate with the tapped theme's ids; they are reported first and the
     * dialog closes afterwards.
     */
    @Override
    public void onItemClick(String pageId, String orderId){
        this.listener.onSelect(pageId, orderId);
        dismiss();
    }

    /**
     * Order matters: content view before bindViews, and adapter with delegates before loadItems,
     * since the worker's result is posted to that adapter.
     */
    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);

        setContentView(R.layout.dialog_theme_list);
        Window window = getWindow();
        // Without a window, nothing is bound and no items are loaded.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);

            bindViews();
            this.titleView.setText(AppUtils.getString(R.string.theme_list_title));
            this.adapter = new TypedItemList();
            // Both row types loadItems produces must be registered here; ThemeItem rows report
            // taps back to this dialog.
            this.adapter.register(ThemeItem.class, new ThemeDelegate(this, this.fromDatabase));
            this.adapter.register(ListDetailTitleItem.class, new ListDetailTitleDelegate());
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            this.recyclerView.setAdapter(this.adapter);
            // The right header view serves as a close button; the instrumentation enter and exit
            // calls bracket the dismiss.
            this.rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    dismiss();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            loadItems();
        }
    }

    /**
     * Receives the page id and order id of the chosen theme.
     */
    public interface OnOrderSelectListener {
        void onSelect(String pageId,String orderId);
    }
}
