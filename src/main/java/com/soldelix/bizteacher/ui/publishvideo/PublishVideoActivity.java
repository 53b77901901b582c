/*
 * Shows a group's items as a list grouped by date, where the user can tick entries, dictate
 * remarks into them and publish them. The caller builds the launch Intent through IntentBuilder,
 * which hands the item list over through StashHolder. onInitView takes the list back and asks the
 * presenter to load the items, and onLoadComplete fills the adapter and attaches it to the list.
 * An AudioToTextLayout panel sends recognised text back through the Listener callbacks, which
 * write it into the remark of the item at currentIndex, appending to currentRemark. The toolbar
 * button sends the adapter's items to the presenter, and publishSuccess returns to the home route.
 */
package com.soldelix.bizteacher.ui.publishvideo;

import com.soldelix.memory.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldelix.bizgroup.model.PhotoFeatureItem;
import com.soldelix.bizgroup.widget.GroupHeaderDecoration;
import com.soldelix.bizteacher.model.PublishVideoInfo;
import com.soldelix.tonot.common.utils.CollectionUtils;
import com.soldelix.tonot.common.utils.DateUtils;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.StashHolder;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.AudioToTextLayout;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;

import app.util.AppUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

/**
 * Most lifecycle overrides below only wrap the super call with NBS tracing hooks; the screen's own
 * logic is in onInitData, onInitView and the view and Listener callbacks.
 */
@NBSInstrumented
public final class PublishVideoActivity extends MvpActivity<PublishVideoPresenter> implements PublishView, AudioToTextLayout.Listener {
    /**
     * Intent extra key for the group id; onInitView reads it with a default of 0 when it is
     * absent.
     */
    public static final String PUBLISH_GROUPID = "publish_video_groupid";
    /**
     * Static holder of createIntent; newIntent delegates to it.
     */
    public static final IntentBuilder Companion = new IntentBuilder(null);
    private PublishVideoAdapter adapter;
    /**
     * Position in the adapter data of the item that dictated text is written to; onAudioStart sets
     * it after a 500 ms delay and onAudioNext advances it by one.
     */
    private int currentIndex;
    /**
     * Current item's remark as it stood when recording or the last segment began; updateRemark
     * appends each incoming slice to this value, not to the item's live remark.
     */
    private String currentRemark;
    /**
     * Group id from the launch extra, passed to the presenter when loading.
     */
    private int groupId;
    /**
     * Items handed over through StashHolder; the publish button checks only whether it is empty,
     * while publishing itself uses the adapter's data.
     */
    private ArrayList<PhotoFeatureItem> infoList;
    /**
     * Public field for the NBS instrumentation; nothing in this class reads or writes it.
     */
    public NBSTraceUnit _nbs_trace;
    /**
     * Voice panel bound in onInitData; every access below throws through Intrinsics if it is still
     * unset.
     */
    private AudioToTextLayout voiceLayout;
    private RecyclerView rvPublishList;
    private TextView tvRule;

    /**
     * Builds the launch Intent; its private constructor is reached only through the marker
     * constructor that Companion uses.
     */
    public static final class IntentBuilder {
        private IntentBuilder() {
        }

        /**
         * Only the group id goes into the Intent; the list goes to StashHolder, so createIntent
         * must run before the activity's onInitView calls takeItems, and a null context or list
         * throws at the Intrinsics checks.
         */
        public final Intent createIntent(Context context, int groupId, ArrayList<PhotoFeatureItem> groupList) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(groupList, "groupList");
            Intent intent = new Intent(context, PublishVideoActivity.class);
            intent.putExtra(PublishVideoActivity.PUBLISH_GROUPID, groupId);
            StashHolder.stashItems(groupList);
            return intent;
        }

        /**
         * Constructor with an unused marker argument, used for Companion because the no-argument
         * one is private.
         */
        public IntentBuilder(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Commits currentRemark to the item at currentIndex and closes the voice panel; it runs from
     * the list's touch listener, so any touch on the list ends dictation for the current item.
     */
    private final void saveRemarkAndHideVoice() {
        AudioToTextLayout audioToTextLayout = this.voiceLayout;
        if (audioToTextLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
            throw null;
        }
        // Acts only while the panel is visible, so touches with the panel hidden change nothing.
        if (audioToTextLayout.getVisibility() == View.VISIBLE) {
            // currentIndex must be a valid position here, because get is called without the range
            // check that updateRemark and the other callbacks apply.
            PublishVideoAdapter publishVideoAdapter = this.adapter;
            Intrinsics.checkNotNull(publishVideoAdapter);
            Object obj = publishVideoAdapter.getData().get(this.currentIndex);
            Intrinsics.checkNotNullExpressionValue(obj, "mAdapter!!.data[mIndex]");
            ((PublishVideoInfo) obj).setRemark(this.currentRemark);
            AudioToTextLayout audioToTextLayout2 = this.voiceLayout;
            if (audioToTextLayout2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                throw null;
            }
            // The engine is released and the keyboard hidden after this, so no further slices
            // arrive for the item.
            audioToTextLayout2.setVisibility(View.GONE);
            AudioToTextLayout audioToTextLayout3 = this.voiceLayout;
            if (audioToTextLayout3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                throw null;
            }
            // Clears the panel's UI and stops the recognition engine, both through async calls,
            // then hides the soft keyboard for the panel.
            audioToTextLayout3.resetUiAsync();
            AudioToTextLayout audioToTextLayout4 = this.voiceLayout;
            if (audioToTextLayout4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                throw null;
            }
            audioToTextLayout4.releaseEngineAsync();
            AudioToTextLayout audioToTextLayout5 = this.voiceLayout;
            if (audioToTextLayout5 != null) {
                AppUtils.hideKeyboard(audioToTextLayout5);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                throw null;
            }
        }
    }

    /**
     * Adds a publish button at the end of the toolbar; it does nothing when the toolbar field is
     * null, and onInitData calls it right after initToolbar.
     */
    private final void addRuleButton() {
        if (this.toolbar != null) {
            TextView textView = new TextView(this);
            this.tvRule = textView;
            if (textView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mToolBarTvRule");
                throw null;
            }
            // Styled as a text button with 14 sp text, the toolbar button colour and background,
            // and a centred label.
            textView.setTextSize(14.0f);
            TextView textView2 = this.tvRule;
            if (textView2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mToolBarTvRule");
                throw null;
            }
            textView2.setTextColor(AppUtils.getColor(ColorIds.toolbar_button_text));
            TextView textView3 = this.tvRule;
            if (textView3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mToolBarTvRule");
                throw null;
            }
            textView3.setText(getString(StringIds.publish));
            TextView textView4 = this.tvRule;
            if (textView4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mToolBarTvRule");
                throw null;
            }
            textView4.setBackgroundResource(DrawableIds.toolbar_button_bg);
            TextView textView5 = this.tvRule;
            if (textView5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mToolBarTvRule");
                throw null;
            }
            textView5.setGravity(Gravity.CENTER);
            TextView textView6 = this.tvRule;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mToolBarTvRule");
                throw null;
            }
            textView6.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // Emptiness is judged on the stashed list; an empty list shows a toast and
                    // publishes nothing.
                    if (PublishVideoActivity.access$getMInfoList$p(PublishVideoActivity.this).isEmpty()) {
                        ToastHelper.getInstance().showShortToast(PublishVideoActivity.this, StringIds.empty_list_tip);
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    }
                    // Publishes the whole adapter list, starting from position 0.
                    PublishVideoActivity.this.startPreview(0);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            // The width and height are replaced below by fixed 87 x 36 dp.
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Pins the button to the end edge.
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            // Fixed size with a 15 dp end margin; dpToPx converts each value for the screen
            // density.
            layoutParams.setMarginEnd(AppUtils.dpToPx(15.0f));
            layoutParams.width = AppUtils.dpToPx(87.0f);
            layoutParams.height = AppUtils.dpToPx(36.0f);
            TextView textView7 = this.tvRule;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mToolBarTvRule");
                throw null;
            }
            textView7.setLayoutParams(layoutParams);
            ViewGroup toolbar = this.toolbar;
            TextView textView8 = this.tvRule;
            if (textView8 != null) {
                // Added as a child of the toolbar so that its Toolbar.LayoutParams gravity and
                // margin apply.
                toolbar.addView(textView8);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mToolBarTvRule");
                throw null;
            }
        }
    }

    /**
     * Passes the adapter's full item list, with each item's remark and checked flag, and the start
     * position to the presenter; the adapter must already exist or the not-null check throws.
     */
    private final void startPreview(int position) {
        PublishVideoPresenter presenter = this.presenter;
        PublishVideoAdapter publishVideoAdapter = this.adapter;
        Intrinsics.checkNotNull(publishVideoAdapter);
        List<PublishVideoInfo> data = publishVideoAdapter.getData();
        Intrinsics.checkNotNullExpressionValue(data, "mAdapter!!.data");
        presenter.publishVideos(data, position);
    }

    /**
     * Merges a recognised slice into the current item's remark: the result is currentRemark
     * followed by s, or s alone when currentRemark is empty. For example, with currentRemark "Hi
     * ", the slices "th" and then "there" give the remarks "Hi th" and then "Hi there", because
     * each slice replaces the previous one instead of adding to it.
     */
    private final void updateRemark(String s) {
        PublishVideoAdapter publishVideoAdapter = this.adapter;
        // Returns without change when the adapter is null or empty, currentIndex is past the end,
        // the item is null or s is empty.
        if (publishVideoAdapter != null && !CollectionUtils.isEmpty(publishVideoAdapter != null ? publishVideoAdapter.getData() : null)) {
            int index = this.currentIndex;
            PublishVideoAdapter publishVideoAdapter2 = this.adapter;
            Intrinsics.checkNotNull(publishVideoAdapter2);
            if (index < publishVideoAdapter2.getItemCount()) {
                PublishVideoAdapter publishVideoAdapter3 = this.adapter;
                Intrinsics.checkNotNull(publishVideoAdapter3);
                if (publishVideoAdapter3.getData().get(this.currentIndex) != null && !TextUtils.isEmpty(s)) {
                    if (!TextUtils.isEmpty(this.currentRemark)) {
                        s = Intrinsics.stringPlus(this.currentRemark, s);
                    }
                    PublishVideoAdapter publishVideoAdapter4 = this.adapter;
                    Intrinsics.checkNotNull(publishVideoAdapter4);
                    Object obj = publishVideoAdapter4.getData().get(this.currentIndex);
                    Intrinsics.checkNotNullExpressionValue(obj, "mAdapter!!.getData()[mIndex]");
                    ((PublishVideoInfo) obj).setRemark(s);
                    // The refresh runs on the UI thread whichever thread delivered the slice; the
                    // "updateedittext" payload lets the adapter do a partial bind of the row
                    // instead of a full rebind.
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            // Reads the adapter and currentIndex when the runnable runs, so it
                            // refreshes whatever index is current at that moment.
                            PublishVideoAdapter publishVideoAdapter5 = PublishVideoActivity.this.adapter;
                            if (publishVideoAdapter5 == null) {
                                return;
                            }
                            publishVideoAdapter5.notifyItemChanged(PublishVideoActivity.this.currentIndex, "updateedittext");
                        }
                    });
                }
            }
        }
    }

    /**
     * Accessor the anonymous click listener uses to read infoList; it throws if onInitView has not
     * set the list yet.
     */
    public static final ArrayList access$getMInfoList$p(PublishVideoActivity activity) {
        ArrayList<PhotoFeatureItem> arrayList = activity.infoList;
        if (arrayList != null) {
            return arrayList;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mInfoList");
        throw null;
    }

    /**
     * Presenter for this screen, given the activity as its PublishView; it is used later through
     * the presenter field for loading and publishing.
     */
    @Override
    protected PublishVideoPresenter onCreatePresenter() {
        return new PublishVideoPresenter(this);
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        // A missing extra gives group id 0.
        this.groupId = getIntent().getIntExtra(PUBLISH_GROUPID, 0);
        // Takes the list stashed by createIntent; the not-null check throws if nothing is
        // returned.
        ArrayList<PhotoFeatureItem> takeItems = StashHolder.takeItems();
        Intrinsics.checkNotNullExpressionValue(takeItems, "StashHolder.obtai\u2026Param<PhotoFeatureItem>()");
        this.infoList = takeItems;
        // The adapter starts empty; its rows arrive later through onLoadComplete.
        this.adapter = new PublishVideoAdapter(ResourceIds.item_publish_video, new ArrayList());
        PublishVideoAdapter publishVideoAdapter = this.adapter;
        if (publishVideoAdapter != null) {
            publishVideoAdapter.setAudioListener(new PublishVideoAdapter.AudioListener() {
                @Override
                public void onAudioEnd() {
                    AudioToTextLayout audioToTextLayout = PublishVideoActivity.this.voiceLayout;
                    if (audioToTextLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                        throw null;
                    }
                    audioToTextLayout.resetUiAsync();
                    AudioToTextLayout audioToTextLayout2 = PublishVideoActivity.this.voiceLayout;
                    if (audioToTextLayout2 != null) {
                        audioToTextLayout2.releaseEngineAsync();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                        throw null;
                    }
                }

                @Override
                public void onAudioStart(final int position) {
                    AudioToTextLayout audioToTextLayout = PublishVideoActivity.this.voiceLayout;
                    if (audioToTextLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                        throw null;
                    }
                    audioToTextLayout.releaseEngineAsync();
                    AudioToTextLayout audioToTextLayout2 = PublishVideoActivity.this.voiceLayout;
                    if (audioToTextLayout2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                        throw null;
                    }
                    audioToTextLayout2.resetUiAsync();
                    AudioToTextLayout audioToTextLayout3 = PublishVideoActivity.this.voiceLayout;
                    if (audioToTextLayout3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                        throw null;
                    }
                    audioToTextLayout3.setVisibility(View.VISIBLE);
                    AudioToTextLayout audioToTextLayout4 = PublishVideoActivity.this.voiceLayout;
                    if (audioToTextLayout4 != null) {
                        audioToTextLayout4.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                PublishVideoActivity.this.currentIndex = position;
                            }
                        }, 500L);
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                        throw null;
                    }
                }

                @Override
                public void onGoneAudio() {
                    AudioToTextLayout audioToTextLayout = PublishVideoActivity.this.voiceLayout;
                    if (audioToTextLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                        throw null;
                    }
                    audioToTextLayout.resetUiAsync();
                    AudioToTextLayout audioToTextLayout2 = PublishVideoActivity.this.voiceLayout;
                    if (audioToTextLayout2 != null) {
                        audioToTextLayout2.releaseEngineAsync();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
                        throw null;
                    }
                }
            });
        }
        PublishVideoAdapter publishVideoAdapter2 = this.adapter;
        if (publishVideoAdapter2 != null) {
            publishVideoAdapter2.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public final void onItemClick(BaseQuickAdapter baseAdapter, View view, int position) {
                    ImageView imageView = (ImageView) view.findViewById(IdRes.check_state);
                    Intrinsics.checkNotNullExpressionValue(imageView, "checkState");
                    imageView.setVisibility(imageView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    PublishVideoAdapter publishVideoAdapter3 = PublishVideoActivity.this.adapter;
                    Intrinsics.checkNotNull(publishVideoAdapter3);
                    PublishVideoInfo publishVideoInfo = publishVideoAdapter3.getItem(position);
                    if (publishVideoInfo == null) {
                        return;
                    }
                    publishVideoInfo.setChecked(imageView.getVisibility() == View.VISIBLE);
                }
            });
        }
        // Uses the group id and stashed list read above; an unset list throws instead of starting
        // the load.
        PublishVideoPresenter presenter = this.presenter;
        int id = this.groupId;
        ArrayList<PhotoFeatureItem> arrayList = this.infoList;
        if (arrayList != null) {
            presenter.loadPublishItems(id, arrayList);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mInfoList");
            throw null;
        }
    }

    @Override
    public void error(final String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                ToastHelper.getInstance().showShortMessage(PublishVideoActivity.this, msg);
            }
        });
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(ResourceIds.activity_publish_video);
        View findViewById = findViewById(IdRes.fl_bg);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.fl_bg)");
        this.voiceLayout = (AudioToTextLayout) findViewById;
        View findViewById2 = findViewById(IdRes.rv_publishlist);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.rv_publishlist)");
        this.rvPublishList = (RecyclerView) findViewById2;
        // addRuleButton runs after initToolbar and adds its button only when the toolbar field is
        // non-null.
        initToolbar();
        addRuleButton();
        AudioToTextLayout audioToTextLayout = this.voiceLayout;
        if (audioToTextLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
            throw null;
        }
        // The panel's events go to this activity's Listener methods, such as onStartAudio,
        // onSliceSuccess, onSegmentSuccess and onAudioNext below.
        audioToTextLayout.setListener(this);
        RecyclerView recyclerView = this.rvPublishList;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvPublishList");
            throw null;
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView recyclerView2 = this.rvPublishList;
        if (recyclerView2 != null) {
            recyclerView2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false leaves the event unconsumed, so scrolling and item clicks
                    // still reach the list after the remark is saved.
                    PublishVideoActivity.this.saveRemarkAndHideVoice();
                    return false;
                }
            });
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mRvPublishList");
            throw null;
        }
    }

    @Override
    public void onAudioNext() {
        AudioToTextLayout audioToTextLayout = this.voiceLayout;
        if (audioToTextLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
            throw null;
        }
        audioToTextLayout.resetUiAsync();
        AudioToTextLayout audioToTextLayout2 = this.voiceLayout;
        if (audioToTextLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
            throw null;
        }
        audioToTextLayout2.releaseEngineAsync();
        int nextIndex = this.currentIndex + 1;
        PublishVideoAdapter publishVideoAdapter = this.adapter;
        Intrinsics.checkNotNull(publishVideoAdapter);
        if (nextIndex < publishVideoAdapter.getData().size()) {
            this.currentIndex++;
            PublishVideoAdapter publishVideoAdapter2 = this.adapter;
            Intrinsics.checkNotNull(publishVideoAdapter2);
            Object obj = publishVideoAdapter2.getData().get(this.currentIndex);
            Intrinsics.checkNotNullExpressionValue(obj, "mAdapter!!.getData()[mIndex]");
            // An empty or null remark becomes "" and any other remark stays as it is; for example,
            // null gives a currentRemark of "" and "note" gives "note".
            String str = TextUtils.isEmpty(((PublishVideoInfo) obj).getRemark()) ? "" : null;
            if (str == null) {
                PublishVideoAdapter publishVideoAdapter3 = this.adapter;
                Intrinsics.checkNotNull(publishVideoAdapter3);
                Object obj2 = publishVideoAdapter3.getData().get(this.currentIndex);
                Intrinsics.checkNotNullExpressionValue(obj2, "mAdapter!!.getData()[mIndex]");
                str = ((PublishVideoInfo) obj2).getRemark();
            }
            PublishVideoAdapter publishVideoAdapter4 = this.adapter;
            Intrinsics.checkNotNull(publishVideoAdapter4);
            Object obj3 = publishVideoAdapter4.getData().get(this.currentIndex);
            Intrinsics.checkNotNullExpressionValue(obj3, "mAdapter!!.getData()[mIndex]");
            ((PublishVideoInfo) obj3).setRemark(str);
            this.currentRemark = str;
            PublishVideoAdapter publishVideoAdapter5 = this.adapter;
            Intrinsics.checkNotNull(publishVideoAdapter5);
            // Full rebind of the row, without the payload that updateRemark uses.
            publishVideoAdapter5.notifyItemChanged(this.currentIndex);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioToTextLayout audioToTextLayout = this.voiceLayout;
        if (audioToTextLayout != null) {
            audioToTextLayout.releaseEngineAsync();
            return;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mVoiceLayout");
        throw null;
    }

    @Override
    public void onLoadComplete(List<? extends PublishVideoInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        BaseQuickAdapter baseQuickAdapter = this.adapter;
        if (baseQuickAdapter != null) {
            baseQuickAdapter.setNewData(list);
        }
        GroupHeaderDecoration groupHeaderDecoration = new GroupHeaderDecoration() {
            @Override
            public String getHeaderText(int position) {
                PublishVideoAdapter publishVideoAdapter = PublishVideoActivity.this.adapter;
                Intrinsics.checkNotNull(publishVideoAdapter);
                Long time = publishVideoAdapter.getData().get(position).getTime();
                Intrinsics.checkNotNullExpressionValue(time, "mAdapter!!.data[pos].time");
                String day = DateUtils.getDay(time);
                Intrinsics.checkNotNullExpressionValue(day, "DateUtils.getDay(mAdapter!!.data[pos].time)");
                return day;
            }
        };
        groupHeaderDecoration.setHeaderViewCreator(new GroupHeaderDecoration.HeaderViewCreator() {
            @Override
            public final View createHeaderView(int position) {
                View inflate = PublishVideoActivity.this.getLayoutInflater().inflate(ResourceIds.item_publish_video_header, null);
                View findViewById = inflate.findViewById(IdRes.tv_day);
                Intrinsics.checkNotNullExpressionValue(findViewById, "view.findViewById<TextView>(R.id.tv_day)");
                TextView textView = (TextView) findViewById;
                PublishVideoAdapter publishVideoAdapter = PublishVideoActivity.this.adapter;
                Intrinsics.checkNotNull(publishVideoAdapter);
                PublishVideoInfo item = publishVideoAdapter.getItem(position);
                Intrinsics.checkNotNull(item);
                Intrinsics.checkNotNullExpressionValue(item, "mAdapter!!.getItem(it)!!");
                Long time = item.getTime();
                Intrinsics.checkNotNullExpressionValue(time, "mAdapter!!.getItem(it)!!.time");
                textView.setText(DateUtils.formatDay(time.longValue()));
                View findViewById2 = inflate.findViewById(IdRes.tv_time);
                Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById<TextView>(R.id.tv_time)");
                TextView textView2 = (TextView) findViewById2;
                PublishVideoAdapter publishVideoAdapter2 = PublishVideoActivity.this.adapter;
                Intrinsics.checkNotNull(publishVideoAdapter2);
                PublishVideoInfo item2 = publishVideoAdapter2.getItem(position);
                Intrinsics.checkNotNull(item2);
                Intrinsics.checkNotNullExpressionValue(item2, "mAdapter!!.getItem(it)!!");
                Long time2 = item2.getTime();
                Intrinsics.checkNotNullExpressionValue(time2, "mAdapter!!.getItem(it)!!.time");
                textView2.setText(DateUtils.formatYearMonth(time2.longValue()));
                return inflate;
            }
        });
        RecyclerView recyclerView = this.rvPublishList;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvPublishList");
            throw null;
        }
        // The decoration is added before the adapter is set on the list.
        recyclerView.addItemDecoration(groupHeaderDecoration);
        RecyclerView recyclerView2 = this.rvPublishList;
        if (recyclerView2 != null) {
            recyclerView2.setAdapter(this.adapter);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mRvPublishList");
            throw null;
        }
    }

    @Override
    public void onSegmentSuccess(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        PublishVideoAdapter publishVideoAdapter = this.adapter;
        if (publishVideoAdapter != null && !CollectionUtils.isEmpty(publishVideoAdapter != null ? publishVideoAdapter.getData() : null)) {
            int index = this.currentIndex;
            PublishVideoAdapter publishVideoAdapter2 = this.adapter;
            Intrinsics.checkNotNull(publishVideoAdapter2);
            if (index < publishVideoAdapter2.getItemCount()) {
                PublishVideoAdapter publishVideoAdapter3 = this.adapter;
                Intrinsics.checkNotNull(publishVideoAdapter3);
                if (publishVideoAdapter3.getData().get(this.currentIndex) != null) {
                    PublishVideoAdapter publishVideoAdapter4 = this.adapter;
                    Intrinsics.checkNotNull(publishVideoAdapter4);
                    Object obj = publishVideoAdapter4.getData().get(this.currentIndex);
                    Intrinsics.checkNotNullExpressionValue(obj, "mAdapter!!.getData()[mIndex]");
                    this.currentRemark = ((PublishVideoInfo) obj).getRemark();
                }
            }
        }
    }

    @Override
    public void onSliceSuccess(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        // Every slice goes through updateRemark, which appends it to the snapshot in
        // currentRemark.
        updateRemark(s);
    }

    @Override
    public void onStartAudio() {
        PublishVideoAdapter publishVideoAdapter = this.adapter;
        if (publishVideoAdapter != null && !CollectionUtils.isEmpty(publishVideoAdapter != null ? publishVideoAdapter.getData() : null)) {
            int index = this.currentIndex;
            PublishVideoAdapter publishVideoAdapter2 = this.adapter;
            Intrinsics.checkNotNull(publishVideoAdapter2);
            if (index < publishVideoAdapter2.getItemCount()) {
                PublishVideoAdapter publishVideoAdapter3 = this.adapter;
                Intrinsics.checkNotNull(publishVideoAdapter3);
                if (publishVideoAdapter3.getData().get(this.currentIndex) != null) {
                    PublishVideoAdapter publishVideoAdapter4 = this.adapter;
                    Intrinsics.checkNotNull(publishVideoAdapter4);
                    Object obj = publishVideoAdapter4.getData().get(this.currentIndex);
                    Intrinsics.checkNotNullExpressionValue(obj, "mAdapter!!.getData()[mIndex]");
                    this.currentRemark = ((PublishVideoInfo) obj).getRemark();
                }
            }
        }
    }

    @Override
    public void publishSuccess() {
        ToastHelper.getInstance().showShortToast(this, StringIds.publish_success);
        ARouter.getInstance().build("/app/home").navigation(this);
    }

    /**
     * Static shortcut for Companion.createIntent, with the same handover through StashHolder.
     */
    public static final Intent newIntent(Context context, int groupId, ArrayList<PhotoFeatureItem> arrayList) {
        return Companion.createIntent(context, groupId, arrayList);
    }

    @Override
    public void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(PublishVideoActivity.class.getName());
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Records the key press with NBS, then leaves the handling to the superclass.
        NBSActionInstrumentation.onKeyDownAction(keyCode, PublishVideoActivity.class.getName());
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public void onRestart() {
        // The restart is bracketed by the NBS begin and end hooks.
        NBSAppInstrumentation.activityRestartBeginIns(PublishVideoActivity.class.getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        // The resume is bracketed by the NBS begin and end hooks.
        NBSAppInstrumentation.activityResumeBeginIns(PublishVideoActivity.class.getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        // The start is reported to the NBS state monitor before super.onStart, with the end hook
        // after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(PublishVideoActivity.class.getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // The stop is reported to the NBS state monitor before super.onStop.
        NBSApplicationStateMonitor.getInstance().activityStopped(PublishVideoActivity.class.getName());
        super.onStop();
    }
}
