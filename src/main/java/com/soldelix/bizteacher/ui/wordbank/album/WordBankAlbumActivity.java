/*
 * Lets the user give each stashed WordBankItem row a script, either by typing it in an edit
 * dialog, by picking one on the word bank screen, or by filling the rows from a chosen tag. The
 * rows arrive through StashHolder from createIntent and leave the same way when OK is confirmed,
 * with the selected tag id returned as the result extra. The presenter holds the shared state:
 * bank id, album id and the position of the last clicked row. onLoadTagSuccess fills the
 * horizontal tag strip and, when a tag matches the bank id, calls loadTagList;
 * onLoadTagListSuccess copies that tag's scripts onto the rows.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldelix.bizteacher.adapter.WordBankAdapter;
import com.soldelix.bizteacher.model.WordBankItem;
import com.soldelix.bizteacher.ui.wordbank.WordBankActivity;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import album.storage.ElementRelationInfo;
import app.album.download.AlbumEditDialog;
import app.data.local.WordBankInfo;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

@NBSInstrumented
public final class WordBankAlbumActivity extends MvpActivity<WordBankAlbumPresenter> implements WordBankAlbumView {
    /**
     * Used by newIntent; rows are passed through StashHolder rather than in the Intent, so only
     * the tag id travels as an extra.
     */
    public static final IntentFactory Companion = new IntentFactory();
    public static final String TAG = "WordBankAlbumActivity";
    /**
     * Request code used each time the word bank screen is opened from this activity.
     */
    public static final int REQUEST_FROM_WORK_BANK = 100;
    public NBSTraceUnit _nbs_trace;

    public static final class IntentFactory {
        private IntentFactory() {
            
        }
        
        
        /**
         * Stashes list before building the Intent, so onInitView can read it back with takeItems;
         * tagId becomes the "tag_id" extra that seeds the presenter's bank id.
         */
        public final Intent createIntent(Context context, List<? extends Object> list, String tagId) {
            StashHolder.stashItems(list);
            Intent intent = new Intent(context, WordBankAlbumActivity.class);
            intent.putExtra("tag_id", tagId);
            return intent;
        }
    }
    
    @Override
    protected WordBankAlbumPresenter onCreatePresenter() {
        return new WordBankAlbumPresenter(this);
    }
    
    /**
     * Last edit dialog opened from a row; onActivityResult dismisses it once a pick comes back,
     * and it is null until a tv_word click.
     */
    private AlbumEditDialog scriptDialog;
    // RecyclerAdapter
    private FillTextAdapter fillTextAdapter;
    /**
     * Adapter for the horizontal tag strip; its selected item marks the tag whose scripts fill the
     * rows.
     */
    private WordBankAdapter wordBankAdapter;
    // View
    private RecyclerView recyclerView;
    private RecyclerView tagRecyclerView;
    private TextView tvClear;
    /**
     * Set up hidden or shown by the layout; onLoadTagSuccess makes it visible together with the
     * tag strip.
     */
    private TextView tvFill;
    private TextView tvOk;
    
    /**
     * Relies on onInitData having already bound recyclerView, tagRecyclerView, tvOk, tvClear and
     * tvFill, since each is used here without a null check.
     */
    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        initToolbar();
        setTitle(StringIds.word_bank_album_title);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.fillTextAdapter = new FillTextAdapter(new ArrayList<>());
        fillTextAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, final View view, int position) {
                // The item is captured here, so onSelected writes to this row even if the
                // presenter's position changes later.
                final WordBankItem wordBankItem = fillTextAdapter.getData().get(position);
                // The position is stored before either branch because onActivityResult uses it for
                // a type 1 result.
                presenter.setPosition(position);
                if (view.getId() == IdRes.tv_word) {
                    scriptDialog = new AlbumEditDialog(WordBankAlbumActivity.this, new AlbumEditDialog.OnSelectListener() {
                        @Override
                        public void onSelected(String content) {
                            // A typed script has no word bank id, so the id is blanked to keep a
                            // stale id from pairing with the new text.
                            wordBankItem.setScriptId("");
                            wordBankItem.setScript(content);
                            // Payload 101 is the value this activity passes wherever a row's
                            // script changes.
                            fillTextAdapter.notifyItemChanged(presenter.getPosition(), 101);
                        }
                    });
                    scriptDialog.show();
                    scriptDialog.showCopyToSame(new AlbumEditDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            WordBankAlbumActivity.this.startActivityForResult(
                                    WordBankActivity.Companion.createIntent(view.getContext(), 2), REQUEST_FROM_WORK_BANK);
                        }
                    }, 2);
                    // Hands the row's current script to the dialog as the element path.
                    ElementRelationInfo elementInfo = new ElementRelationInfo();
                    elementInfo.setPath(wordBankItem.getScript());
                    scriptDialog.bindElement(elementInfo);
                } else {
                    // A click on any other child view skips the editor and opens the word bank
                    // screen directly.
                    WordBankAlbumActivity.this.startActivityForResult(
                            WordBankActivity.Companion.createIntent(WordBankAlbumActivity.this, 2), REQUEST_FROM_WORK_BANK);
                }
            }
        });
        recyclerView.setAdapter(fillTextAdapter);
        tagRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        this.wordBankAdapter = new WordBankAdapter(new ArrayList<>());
        wordBankAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                final WordBankInfo wordBankInfo = wordBankAdapter.getData().get(position);
                // Tapping the tag that is already active does nothing, so no dialog appears and no
                // reload starts.
                if (Objects.equals(presenter.getBankId(), wordBankInfo.getTagId())) {
                    return;
                }
                final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(WordBankAlbumActivity.this);
                builder.setCloseIcon(true);
                builder.setTitle(AppUtils.getFormattedString(StringIds.word_bank_switch_title, wordBankInfo.getTagName()));
                builder.setMessage(StringIds.word_bank_switch_tip);
                builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The selection is changed first and every tag row is refreshed with
                        // payload 100, so the strip shows the new choice while the fill loads.
                        wordBankAdapter.setSelectedItem(wordBankInfo);
                        wordBankAdapter.notifyItemRangeChanged(0, wordBankAdapter.getItemCount(), 100);
                        // The loading dialog shown here is dismissed at the end of
                        // onLoadTagListSuccess.
                        WordBankAlbumActivity.this.showLoadingDialog();
                        WordBankAlbumPresenter presenter = WordBankAlbumActivity.this.presenter;
                        String tagId = wordBankInfo.getTagId();
                        // The bank id must be updated before loadTagList so that the reload and a
                        // later OK result use the new tag.
                        presenter.setBankId(tagId);
                        WordBankAlbumActivity.this.presenter.loadTagList();
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(StringIds.cancel, CancelBindListener.INSTANCE);
                builder.create().show();
            }
        });
        tagRecyclerView.setAdapter(wordBankAdapter);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(WordBankAlbumActivity.this);
                builder.setCloseIcon(true);
                builder.setTitle(StringIds.word_bank_fill_confirm_tip);
                builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The rows go back through StashHolder, the same channel createIntent used
                        // to bring them in, and only the bank id goes in the result Intent.
                        StashHolder.stashItems(fillTextAdapter.getData());
                        Intent intent = new Intent();
                        intent.putExtra("tag_id", presenter.getBankId());
                        // RESULT_OK is the same code onActivityResult checks for.
                        WordBankAlbumActivity.this.setResult(RESULT_OK, intent);
                        dialogInterface.dismiss();
                        WordBankAlbumActivity.this.finish();
                    }
                });
                builder.setNegativeButton(StringIds.cancel, CancelOkListener.INSTANCE);
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        tvClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(WordBankAlbumActivity.this);
                builder.setCloseIcon(true);
                builder.setTitle(StringIds.word_bank_clear_confirm_tip);
                builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // clearScript runs on every row, and the whole range is then rebound with
                        // payload 101 in a single call.
                        final Iterator<WordBankItem> iterator = fillTextAdapter.getData().iterator();
                        while (iterator.hasNext()) {
                            iterator.next().clearScript();
                        }
                        fillTextAdapter.notifyItemRangeChanged(0, fillTextAdapter.getItemCount(), 101);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(StringIds.cancel, CancelClearListener.INSTANCE);
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Stays up until onLoadTagSuccess dismisses it.
        showLoadingDialog();
        WordBankAlbumPresenter presenter = this.presenter;
        String stringExtra = getIntent().getStringExtra("tag_id");
        // A missing extra becomes an empty bank id, which then matches only a tag whose id is
        // empty.
        if (stringExtra == null) {
            stringExtra = "";
        }
        presenter.setBankId(stringExtra);
        // The stash is read once here; with no rows the album id stays unset.
        final ArrayList list = StashHolder.takeItems();
        if (list != null && !list.isEmpty()) {
            WordBankAlbumPresenter presenter2 = this.presenter;
            // The first row's class id is taken as the album id for the whole list, so every row
            // is assumed to share it.
            String classId = ((WordBankItem) list.get(0)).getClassId();
            presenter2.setAlbumId(classId);
        }
        presenter = this.presenter;
        presenter.loadTag();
        // The rows are set after loadTag is called; onLoadTagListSuccess reads them through
        // getData when it fills scripts.
        fillTextAdapter.setNewData((List) list);
    }
    
    /**
     * Inflates the layout and binds the view fields that onInitView uses.
     */
    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(ResourceIds.activity_word_bank_album);
        View viewById = findViewById(IdRes.recycler_view);
        this.recyclerView = (RecyclerView)viewById;
        viewById = findViewById(IdRes.tv_clear);
        this.tvClear = (TextView)viewById;
        viewById = findViewById(IdRes.tv_ok);
        this.tvOk = (TextView)viewById;
        viewById = findViewById(IdRes.rv_tag);
        this.tagRecyclerView = (RecyclerView)viewById;
        viewById = findViewById(IdRes.tv_fill_text);
        this.tvFill = (TextView)viewById;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or empty results leave the rows and the edit dialog untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (intent == null) {
            return;
        }
        // The stash is read before the type is checked, so the picked entry is taken even when the
        // type is neither 0 nor 1.
        final ArrayList takeItems = StashHolder.takeItems();
        final int intExtra = intent.getIntExtra("type", -1);
        // The edit dialog is closed whenever a result arrives, because the picked script replaces
        // whatever was being typed.
        final AlbumEditDialog scriptDialog = this.scriptDialog;
        if (scriptDialog != null) {
            scriptDialog.dismiss();
        }
        if (takeItems != null && !takeItems.isEmpty()) {
            // Only the first stashed entry is used, and it is cast to WordBankInfo.
            final WordBankInfo wordBankInfo = (WordBankInfo)takeItems.get(0);
            // type 0 fills every item with the chosen script, type 1 only the selected one
            if (intExtra == 0) {
                final int size = this.fillTextAdapter.getData().size();
                for (int index = 0; index < size; index++) {
                    final WordBankItem wordBankItem = this.fillTextAdapter.getData().get(index);
                    wordBankItem.setScriptId(wordBankInfo.getScriptId());
                    wordBankItem.setScript(wordBankInfo.getScript());
                    this.fillTextAdapter.notifyItemChanged(index, 101);
                }
            }
            else if (intExtra == 1 && this.presenter.getPosition() >= 0) {
                // The stored position is checked against the current row count; for example,
                // position 3 with 3 rows skips the update rather than indexing past the end.
                if (this.presenter.getPosition() < this.fillTextAdapter.getItemCount()) {
                    final WordBankItem wordBankItem = this.fillTextAdapter.getData().get(this.presenter.getPosition());
                    wordBankItem.setScriptId(wordBankInfo.getScriptId());
                    wordBankItem.setScript(wordBankInfo.getScript());
                    this.fillTextAdapter.notifyItemChanged(this.presenter.getPosition(), 101);
                }
            }
        }
    }
    
    /**
     * Static entry point that delegates to Companion.createIntent.
     */
    public static final Intent newIntent(Context context, List<? extends Object> list, String tagId) {
        return WordBankAlbumActivity.Companion.createIntent(context, list, tagId);
    }
    
    /**
     * Pairs rows and scripts by index: with 5 rows and 3 scripts, rows 0 to 2 get scripts and rows
     * 3 and 4 are cleared, which shows the incomplete message.
     */
    @Override
    public void onLoadTagListSuccess(List<? extends WordBankInfo> list) {
        final Collection data = this.fillTextAdapter.getData();
        final int size = data.size();
        boolean allFilled = true;
        int i = 0;
        // Ends up holding the tag name of the last matched entry; with zero rows it stays empty
        // and allFilled stays true, so the success message is shown with an empty name.
        String tagName = "";
        while (i < size) {
            final WordBankItem wordBankItem = this.fillTextAdapter.getData().get(i);
            // Extra scripts beyond the row count are ignored.
            if (i < list.size()) {
                wordBankItem.setScript(list.get(i).getScript());
                wordBankItem.setScriptId(list.get(i).getScriptId());
                tagName = list.get(i).getTagName();
            }
            else {
                wordBankItem.clearScript();
                allFilled = false;
            }
            this.fillTextAdapter.notifyItemChanged(i, 101);
            ++i;
        }
        if (allFilled) {
            final ToastHelper instance = ToastHelper.getInstance();
            instance.showShortMessage((Context)this, AppUtils.getFormattedString(StringIds.word_bank_fill_success, tagName));
        }
        else {
            final ToastHelper instance2 = ToastHelper.getInstance();
            instance2.showShortMessage((Context)this, AppUtils.getString(StringIds.word_bank_fill_incomplete));
        }
        // Closes the loading dialog opened at startup or by a tag switch.
        this.dismissLoadingDialog();
    }
    
    /**
     * Selects the first tag whose id equals the bank id and starts loading its scripts; when none
     * matches, no tag is selected and the rows keep their scripts.
     */
    @Override
    public void onLoadTagSuccess(final List<? extends WordBankInfo> list) {
        // Replaces the strip's data before the search, so setSelectedItem receives an item from
        // the new list.
        this.wordBankAdapter.setNewData((List)list);
        for (WordBankInfo wordBankInfo : list) {
            if (Objects.equals(wordBankInfo.getTagId(), this.presenter.getBankId())) {
                this.wordBankAdapter.setSelectedItem(wordBankInfo);
                this.presenter.loadTagList();
                break;
            }
        }
        // The tag strip appears only when tags exist and is never hidden again here.
        if (!list.isEmpty()) {
            this.tvFill.setVisibility(View.VISIBLE);
            this.tagRecyclerView.setVisibility(View.VISIBLE);
        }
        // Every tag row is rebound with payload 100 so the selection state is redrawn.
        this.wordBankAdapter.notifyItemRangeChanged(0, this.wordBankAdapter.getItemCount(), 100);
        // Runs even when loadTagList has just been started above.
        this.dismissLoadingDialog();
    }

    /**
     * Performance tracing starts before super.onCreate so that the whole creation is measured.
     */
    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(WordBankAlbumActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key press, then leaves handling to the superclass unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, WordBankAlbumActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Each remaining lifecycle override brackets the super call with the tracing agent's begin
        // and end hooks.
        NBSAppInstrumentation.activityRestartBeginIns(WordBankAlbumActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(WordBankAlbumActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // Start and stop are reported to the agent's application state monitor so it can follow
        // foreground and background changes.
        NBSApplicationStateMonitor.getInstance().activityStarted(WordBankAlbumActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(WordBankAlbumActivity.class.getName());
        super.onStop();
    }
}
