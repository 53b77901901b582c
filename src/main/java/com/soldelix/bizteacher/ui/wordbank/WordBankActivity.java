/*
 * Lets the user pick one script from a word bank grouped by tag and hand it back to the caller.
 * The first list shows the tags and the second shows every script, grouped by tag. Tapping a tag
 * scrolls the scripts to that group, and scrolling the scripts changes the current tag; both go
 * through the tag id held in WordBankPresenter. Tapping a script toggles it as the single entry of
 * the presenter's selection. Either apply button confirms through a dialog, stashes the selection
 * and finishes with result type 1 or 0. onInitData must bind the views before onInitView wires the
 * adapters and listeners and starts the load, whose result arrives in loadSuccess.
 */
package com.soldelix.bizteacher.ui.wordbank;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.dialog.ConfirmDialog;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.data.local.WordBankInfo;
import app.util.AppUtils;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

@Route(path = "/biz/wordBank")
@NBSInstrumented
public final class WordBankActivity extends MvpActivity<WordBankPresenter> implements WordBankLoadCallback {
    /**
     * Shared intent builder; newIntent delegates to it, so callers get an intent carrying the
     * "type" extra that onInitView reads back.
     */
    public static final Launcher Companion = new Launcher(null);

    public static final String TAG = "WordBankActivity";

    public NBSTraceUnit _nbs_trace;

    private WordBankTagAdapter tagAdapter;
    private WordBankContentAdapter contentAdapter;
    private LinearLayoutManager layoutManager;
    private TextView titleTagView;
    private TextView applyButton;
    private TextView applyAllButton;
    private RecyclerView recyclerView;
    private RecyclerView contentRecyclerView;

    public static final class Launcher {
        /**
         * The type goes under the same "type" key that onInitView reads; for example, type 1
         * switches the apply-all button to its own label.
         */
        public final Intent createIntent(Context context, int type) {
            Intent intent = new Intent(context, WordBankActivity.class);
            intent.putExtra("type", type);
            return intent;
        }

        private Launcher() {
        }

        /**
         * Used by the Companion field with a null marker; it only runs the private constructor.
         */
        public Launcher(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * The selection is stashed before setResult and finish, so the caller can read it once the
     * result arrives.
     */
    private final void finishWithType(int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        StashHolder.stashItems(presenter.getSelectedItems());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Rebinds every tag row with payload 100 instead of doing a full rebind, so tag rows can
     * redraw after the presenter's tag id changes. It is called after each tag id change and after
     * data loads.
     */
    private final void refreshItems() {
        tagAdapter.notifyItemRangeChanged(0, tagAdapter.getItemCount(), Integer.valueOf(100));
    }

    @Override
    protected WordBankPresenter onCreatePresenter() {
        return new WordBankPresenter(this);
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        initToolbar();
        setTitle(StringIds.word_bank_title);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        tagAdapter = new WordBankTagAdapter(new ArrayList(), presenter);
        recyclerView.setAdapter(tagAdapter);
        // Kept in a field because the scroll listener reads the first visible position from it and
        // the tag click handler scrolls through it.
        layoutManager = new LinearLayoutManager(this);
        contentRecyclerView.setLayoutManager(layoutManager);
        contentAdapter = new WordBankContentAdapter(new ArrayList(), presenter);
        contentRecyclerView.setAdapter(contentAdapter);
        contentRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The topmost visible script decides the current tag, so scrolling from one group
                // into the next updates the title and the tag list. The range check skips the -1
                // returned when nothing is visible.
                int firstPosition = layoutManager.findFirstVisibleItemPosition();
                if (firstPosition >= 0 && firstPosition < contentAdapter.getItemCount()) {
                    WordBankInfo item = contentAdapter.getData().get(firstPosition);
                    WordBankPresenter wordBankPresenter = presenter;
                    String tagId = item.getTagId();
                    wordBankPresenter.setTagId(tagId);
                    TextView titleView = titleTagView;
                    String tagName = item.getTagName();
                    // A null tag name is shown as an empty title.
                    if (tagName == null) {
                        tagName = "";
                    }
                    titleView.setText(tagName);
                    // Runs on every scroll callback, even when the topmost script's tag is
                    // unchanged.
                    refreshItems();
                }
            }
        });

        tagAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                WordBankInfo info = tagAdapter.getData().get(position);
                // Tapping the tag that is already current does nothing, which avoids a refresh and
                // a jump back to the start of that group.
                if (Intrinsics.areEqual(presenter.getTagId(), info.getTagId())) {
                    return;
                }
                WordBankPresenter wordBankPresenter = presenter;
                String tagId = info.getTagId();
                wordBankPresenter.setTagId(tagId);
                refreshItems();

                // Scroll the content list to the first script of the selected tag
                ListIterator<WordBankInfo> listIterator = contentAdapter.getData().listIterator();
                while (listIterator.hasNext()) {
                    int index = listIterator.nextIndex();
                    WordBankInfo item = listIterator.next();
                    String itemTagId = item.getTagId();
                    if (Intrinsics.areEqual(itemTagId, presenter.getTagId())) {
                        // Offset 0 pins the first matching script to the top of the list. If no
                        // script carries the tag, the loop ends without scrolling.
                        layoutManager.scrollToPositionWithOffset(index, 0);
                        break;
                    }
                }
            }
        });

        contentAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                WordBankInfo item = contentAdapter.getData().get(position);
                // The selection never holds more than one script. With [A] selected, tapping B
                // gives [B], and tapping B again gives [].
                if (presenter.getSelectedItems().contains(item)) {
                    presenter.getSelectedItems().remove(item);
                } else {
                    presenter.getSelectedItems().clear();
                    presenter.getSelectedItems().add(item);
                }
                // Payload 100 makes WordBankContentAdapter redraw only the check icons and leave
                // the tag labels as they are.
                contentAdapter.notifyItemRangeChanged(0, contentAdapter.getItemCount(), Integer.valueOf(100));
            }
        });
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NBSActionInstrumentation.onClickEventEnter(it, this);
                Collection<WordBankInfo> selected = presenter.getSelectedItems();
                // With nothing selected the button does nothing, but the click exit hook still
                // runs before returning, so enter and exit calls stay paired.
                if (selected == null || selected.isEmpty()) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(WordBankActivity.this);
                builder.setCloseIcon(true);
                builder.setTitle(StringIds.apply_dialog_title);
                builder.setMessage(StringIds.apply_dialog_message);
                builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Type 1 marks a plain apply; the selected script travels through
                        // StashHolder rather than the intent.
                        finishWithType(1);
                    }
                });
                builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        applyAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Collection<WordBankInfo> selected = presenter.getSelectedItems();
                if (selected == null || selected.isEmpty()) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // When the screen was opened with type 2, which is also the default, apply-all
                // shows the same dialog text as apply; every other type gets the apply-all
                // wording.
                int titleId = presenter.getType() == 2 ? StringIds.apply_dialog_title : StringIds.apply_all_dialog_title;
                int messageId = presenter.getType() == 2 ? StringIds.apply_dialog_message : StringIds.apply_all_dialog_message;
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(WordBankActivity.this);
                builder.setCloseIcon(true);
                builder.setTitle(titleId);
                builder.setMessage(messageId);
                builder.setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Type 0 marks apply-all, distinct from the 1 sent by the apply button.
                        finishWithType(0);
                    }
                });
                builder.setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Set after the listeners are in place and before the load starts. A missing extra gives
        // 2, matching the presenter's own starting value.
        presenter.setType(getIntent().getIntExtra("type", 2));
        // Type 1 gets its own apply-all label; 0, 2 and every other value get the default label.
        if (presenter.getType() == 1) {
            applyAllButton.setText(AppUtils.getString(StringIds.apply_all_label_type_one));
        } else {
            applyAllButton.setText(AppUtils.getString(StringIds.apply_all_label_default));
        }
        // The dialog stays up until loadSuccess, which the presenter calls on both success and
        // failure.
        showLoadingDialog();
        presenter.loadData();
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        // Inflates the layout and binds all five views. onInitView dereferences these fields, so
        // this method has to run first.
        setContentView(ResourceIds.activity_word_bank);
        View view = findViewById(IdRes.recycler_view);
        recyclerView = (RecyclerView) view;
        view = findViewById(IdRes.rv_content);
        contentRecyclerView = (RecyclerView) view;
        view = findViewById(IdRes.tv_apply);
        applyButton = (TextView) view;
        view = findViewById(IdRes.tv_apply_all);
        applyAllButton = (TextView) view;
        view = findViewById(IdRes.tv_title_tag);
        titleTagView = (TextView) view;
    }

    @Override
    public void loadSuccess(List<? extends WordBankInfo> tagList, List<? extends WordBankInfo> list) {
        ((BaseQuickAdapter) tagAdapter).setNewData(tagList);
        ((BaseQuickAdapter) contentAdapter).setNewData(list);
        // Redraws the tag rows so they match the tag id the presenter set while loading.
        refreshItems();
        // With no scripts, for example after a load error that delivers two empty lists, the title
        // label keeps its layout visibility.
        if (!list.isEmpty()) {
            titleTagView.setVisibility(View.VISIBLE);
        }
        dismissLoadingDialog();
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
    }

    public static final Intent newIntent(Context context, int type) {
        return Companion.createIntent(context, type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This and the lifecycle overrides below wrap the superclass call in tracing hooks and
        // otherwise only delegate.
        NBSTraceEngine.startTracing(WordBankActivity.class.getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, WordBankActivity.class.getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(WordBankActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(WordBankActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(WordBankActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(WordBankActivity.class.getName());
        super.onStop();
    }
}
