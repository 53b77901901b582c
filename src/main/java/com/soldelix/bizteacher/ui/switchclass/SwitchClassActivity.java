/*
 * Shows a two-level tree of schools and their classes and returns the picked class id as the
 * activity result. The intent's "type" extra picks the ClassSource. loadTree fetches school nodes
 * off the main thread, showTree puts them under rootNode, and expandCurrentClass finds the current
 * class's school and expands it. A school's classes load on its first expand through expandNodeAt
 * and addChildNodes, which check the current class. The toolbar's right text opens a help page
 * with request code 100, and returning from it reloads the tree.
 */
package com.soldelix.bizteacher.ui.switchclass;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.soldelix.tonot.circularprogressbar.CircularProgressBar;
import com.soldelix.tonot.common.core.AccountStorage;
import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.storage.users.entity.EntityDao;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.uibase.activities.AppActivity;
import com.soldelix.tonot.uibase.tools.ProgressBarFactory;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.winom.olog.Logger2;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppProperties;
import app.util.AppUtils;

import io.reactivex.Observable;

import java.text.Collator;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@Route(path = "/biz/switchClass")
public class SwitchClassActivity extends AppActivity {
    /**
     * Read from the "type" extra in onInitView. Any other value, including a missing extra, uses
     * NormalClassSource.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_SELECT = 3;
    /**
     * Tree levels given to node.setLevel; ItemViewHolder lays out any viewType other than LEVEL_SCHOOL as
     * a class row.
     */
    public static final int LEVEL_SCHOOL = 0;
    public static final int LEVEL_CLASS = 1;

    /**
     * Set once in onInitView and holds the id of the class to check. Every load and the final
     * persist go through it.
     */
    private ClassSource classSource;
    private EntityDao entityDao;
    /**
     * Placeholder whose children are the school nodes, with class nodes one level below.
     * clearCheckedState and expandToClass rely on that shape.
     */
    private me.texy.treeview.TreeNode rootNode;
    private me.texy.treeview.TreeView treeAdapter;

    // 当前班级所属学校的Id
    private String selectedClassId;

    /**
     * loadTree returns at once. Its result reaches showTree later on the main thread, where
     * showTree uses the rootNode and treeAdapter built in onInitData.
     */
    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);

        AccountStorage accountStorage = DataCenter.getAccountStorage();
        entityDao = accountStorage.getEntityDao();

        showLoadingDialog();
        String classId = accountStorage.getCurrentEntityId();
        int type = TYPE_NORMAL;
        // With an intent present, its "classId" extra replaces the account's current entity id; a
        // missing or null extra keeps the account's.
        if (getIntent() != null) {
            type = getIntent().getIntExtra("type", TYPE_NORMAL);
            String extraClassId = getIntent().getStringExtra("classId");
            if (extraClassId != null) {
                classId = extraClassId;
            }
        }

        // Only TYPE_SELECT picks SelectClassSource, so the default of TYPE_NORMAL and any unknown
        // value both give the normal source.
        if (type != TYPE_SELECT) {
            classSource = new NormalClassSource();
        } else {
            classSource =  new SelectClassSource();
        }

        // Set before loadTree, because expandCurrentClass and addChildNodes read this id to decide
        // which school to expand and which class to check.
        classSource.setClassId(classId);
        loadTree();
        // A relations sync is scheduled only when DataCenter reports the relations as not loaded.
        // loadTree has already started with whatever the DAO holds now.
        if (!DataCenter.getInstance().isRelationsLoaded()) {
            DataCenter.getInstance().scheduleRelationsSync();
        }
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        super.onInitData(savedInstanceState);
        setContentView(ResourceIds.activitySwitchClass);
        initToolbar();
        setToolbarTitle(getString(StringIds.switchClassTitle));
        showRightText(true, AppUtils.getString2(StringIds.addClassAction),
                DrawableIds.rightTextDrawable, AppUtils.getColor(ColorIds.rightTextColor));

        // Placeholder root with empty id and name; the school nodes from loadRoots are passed to
        // rootNode.addChild in showTree.
        rootNode = new me.texy.treeview.TreeNode(new ItemData("", ""));
        // ViewHolderFactory supplies the ItemViewHolder that binds each node of this tree.
        treeAdapter = new me.texy.treeview.TreeView(rootNode, this, new ViewHolderFactory());

        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        ViewGroup parent = findViewById(IdRes.treeContainer);
        // scrollToPosition casts this same treeAdapter.getView() object to RecyclerView, so it must
        // remain one.
        parent.addView(treeAdapter.getView(), layoutParams);
    }

    /**
     * Called from onInitView and again after the help page returns. On success showTree swaps in
     * the roots and dismisses the loading dialog that the caller showed.
     */
    @SuppressLint("CheckResult")
    private void loadTree() {
        // On failure a log is written and the loading dialog is dismissed.
        classSource.loadRoots()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::showTree,
                        e -> {
                            Logger2.logFailure("SwitchClassActivity", "GetRelationTree fail");
                            dismissLoadingDialog();
                        });
    }

    /**
     * Called from onNodeToggled when a school row is expanded by a tap.
     */
    @SuppressLint("CheckResult")
    private void expandNode(me.texy.treeview.TreeNode node) {
        // Position -1 marks no scroll target, so a tap-driven expand never scrolls to the checked
        // class.
        expandNodeAt(node, -1);
    }

    /**
     * position is the school's index among the roots, and addChildNodes uses it as the base for
     * its scroll target. Children are loaded once per school node and kept after that.
     */
    @SuppressLint("CheckResult")
    private void expandNodeAt(me.texy.treeview.TreeNode node, int position) {

        SchoolItem schoolItem = (SchoolItem) node.getValue();

        // 跳过已经展开的
        if (!node.getChildren().isEmpty()) {
            // Returning here leaves loading untouched, so no spinner appears for an already loaded
            // school.
            return;
        }

        // 显示loading进度条
        schoolItem.loading = true;
        treeAdapter.refreshTreeView();

        // On failure a log is written and schoolItem.loading is cleared.
        classSource.loadChildren(schoolItem)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(list -> addChildNodes(node, position, schoolItem, list),
                    e -> {
                        Logger2.logFailureWithCause("SwitchClassActivity", "expand node failed. ", e);
                        schoolItem.loading = false;
                        treeAdapter.refreshTreeView();
                    });
    }

    /**
     * Builds the class nodes in collated name order. It checks the class whose id matches the
     * source's class id and shows that class's name in the toolbar subtitle, then marks the school
     * expanded and clears its loading flag.
     */
    private void addChildNodes(me.texy.treeview.TreeNode parent, int p, SchoolItem item,
                               List<EntityInfo> list) throws Exception {

        Collections.sort(list, (info1, info2) -> Collator.getInstance(Locale.CHINA)
                .compare(info1.getNickname(), info2.getNickname()));

        // 重复判断，防止竞争
        if (!parent.getChildren().isEmpty()) {
            // If a tap and expandToClass both start a load for the same school before either ends,
            // the later result finds the node already filled and is dropped here.
            return;
        }

        String currentId = classSource.getClassId();

        for (int i = 0; i < list.size(); i++) {
            EntityInfo info = list.get(i);
            ClassItem classItem = new ClassItem(info.getUid(), info.getNickname());
            me.texy.treeview.TreeNode node = new me.texy.treeview.TreeNode(classItem);
            node.setLevel(LEVEL_CLASS);
            if (info.getUid().equals(currentId)) {
                // 高亮并警创建定位
                setToolbarSubtitle(AppUtils.getFormattedString(StringIds.currentClassFormat, info.getNickname()));
                classItem.checked = true;
                if (p >= 0) {
                    // The school row sits at index p and its classes follow it, so class i lands
                    // at p + i + 1; for example, a school at 2 with the match at index 0 gives row
                    // 3.
                    int targetP = p + i + 1;
                    // post defers the scroll until this method, including the refreshTreeView
                    // below, has returned.
                    treeAdapter.getView().post(() -> scrollToPosition(targetP));
                }
            }

            parent.addChild(node);
        }

        parent.setExpanded(true);
        // Cleared here on success; the error path in expandNodeAt clears it on failure.
        item.loading = false;

        treeAdapter.refreshTreeView();
    }

    /**
     * 获取当前班级所属学校的信息
     */
    private EntityInfo getClassInfo(String classId) throws Exception {
        // Returns the first entity related to the class id. expandToClass compares its uid with
        // the school roots.
        return entityDao.findFirstRelated(classId);
    }

    /**
     * Runs on the main thread with the sorted school nodes from loadRoots. Old roots are dropped
     * together with any classes loaded under them, so after a reload no school has children
     * loaded.
     */
    private void showTree(List<me.texy.treeview.TreeNode> list) throws Exception {
        me.texy.treeview.TreeNode child0;

        // Runs until rootNode.getChildren() is empty, passing its first entry to rootNode.removeChild each pass, so removeChild
        // must shrink that list or this never ends.
        while (!rootNode.getChildren().isEmpty()) {
            child0 = rootNode.getChildren().get(0);
            rootNode.removeChild(child0);
        }

        for (me.texy.treeview.TreeNode n : list) {
            rootNode.addChild(n);
        }

        // 异步获取当前班级的父节点
        expandCurrentClass();

        // Shows the new roots now. expandCurrentClass only started a background lookup, so the
        // expansion arrives later through expandToClass.
        treeAdapter.refreshTreeView();
        dismissLoadingDialog();
    }

    /**
     * The lookup runs on the io scheduler. RxJava's map rejects a null, so a class with no related
     * entity ends in the error callback, which only logs.
     */
    @SuppressLint("CheckResult")
    private void expandCurrentClass() {
        // A null or empty id, as when the account has no current entity and no extra was passed,
        // skips the lookup and only logs.
        String classId = classSource.getClassId();
        if (TextUtils.isEmpty(classId)) {
            Logger2.logFormatted("SwitchClassActivity", "Current Class Id is %s, can not expand", classId);
            return;
        }

        // 展开班级所在节点
        Observable.fromCallable(new ClassIdCallable(classId))
                .map(this::getClassInfo)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::expandToClass, e -> Logger2.logFormatted("SwitchClassActivity", "Current Class Id is %s, can not expand", classId));
    }

    /**
     * Finds the root whose id equals the class's parent uid and expands it, with index i as the
     * scroll base. A match also records selectedClassId for the help page URL; with no match
     * nothing changes.
     */
    private void expandToClass(EntityInfo info) throws Exception {
        for (int i = 0; i < rootNode.getChildren().size(); i++) {
            me.texy.treeview.TreeNode node = rootNode.getChildren().get(i);

            if (((ItemData)node.getValue()).id.equals(info.getUid())) {
                expandNodeAt(node, i);
                selectedClassId = info.getUid();
                break;
            }
        }
    }

    /**
     * Reached only through the post in addChildNodes, to bring the checked class row into view.
     */
    private void scrollToPosition(int p) {
        ((RecyclerView)treeAdapter.getView()).smoothScrollToPosition(p);
    }

    /**
     * Only the tapped class stays checked. The source persists the id, which does nothing for
     * SelectClassSource, and the id goes back as the "classId" extra with RESULT_OK before the
     * activity closes.
     */
    private void selectClass(ClassItem item) {
        clearCheckedState();
        item.checked = true;

        classSource.persistClassId(item.id);

        treeAdapter.refreshTreeView();

        Intent intent = new Intent();
        intent.putExtra("classId", item.id);
        setResult(RESULT_OK, intent);

        finish();
    }

    /**
     * Casts every child of a root to ClassItem. This holds because addChildNodes adds only
     * ClassItem nodes under schools.
     */
    private void clearCheckedState() {
        for (me.texy.treeview.TreeNode node : rootNode.getChildren()) {
            // children of level 1
            for (me.texy.treeview.TreeNode child : node.getChildren()) {
                ((ClassItem) child.getValue()).checked = false;
            }
        }
    }

    /**
     * 学校和班级节点的视图
     */
    public class ItemViewHolder extends me.texy.treeview.base.BaseNodeViewBinder {

        /**
         * Found once in the constructor. For school rows it is hidden while that school is
         * loading.
         */
        private ImageView checkIcon;
        /**
         * Looked up lazily in bindView and only for school rows, so class rows never touch it.
         */
        private CircularProgressBar progressBar;
        /**
         * Picks the layout: LEVEL_SCHOOL gets the school layout and any other value gets the class
         * layout.
         */
        private int viewType;

        public ItemViewHolder(View layoutView, int viewType) {
            super(layoutView);
            this.viewType = viewType;
            checkIcon = layoutView.findViewById(IdRes.stateIcon);
        }

        @Override
        public int getLayoutId() {
            if (viewType == LEVEL_SCHOOL) {
                return ResourceIds.itemSchool;
            } else {
                return ResourceIds.itemClass;
            }
        }

        @Override
        public void bindView(me.texy.treeview.TreeNode node) {
            ItemData data = (ItemData) node.getValue();

            // The tag lets the click handler onNodeToggled read the data bound last.
            itemView.setTag(data);
            if (data instanceof SchoolItem) {
                SchoolItem item = (SchoolItem) data;
                if (progressBar == null) {
                    progressBar = itemView.findViewById(IdRes.progressBar);
                    progressBar.setIndeterminateDrawable(ProgressBarFactory.createProgressBar().build());
                }

                // The spinner and the icon are set opposite to each other, so a school row shows
                // exactly one of them.
                progressBar.setVisibility(item.loading ? View.VISIBLE : View.INVISIBLE);
                checkIcon.setVisibility(item.loading ? View.INVISIBLE : View.VISIBLE);
                itemView.setBackground(null);

            } else {
                ClassItem item = (ClassItem) data;
                // The checked class gets a different fixed background shade from the rest. Both
                // branches set a color, so a row rebound from checked to unchecked changes back.
                if (item.checked) {
                    itemView.setBackgroundColor(0xfff3f3f3);
                } else {
                    itemView.setBackgroundColor(0xfff8f8f8);
                }
            }

            // set text
            TextView nameText = itemView.findViewById(IdRes.nameText);
            nameText.setText(data.name);
        }

        @Override
        public void onNodeToggled(me.texy.treeview.TreeNode node, boolean b) {
            // Reads the tag set in bindView. A class tap always selects, whatever b is, while a
            // school loads its children only when b is true, so collapsing a school does nothing
            // here.
            ItemData data = (ItemData) itemView.getTag();
            if (data instanceof ClassItem) {
                selectClass((ClassItem)data);
            }else if (b) {
                expandNode(node);
            }
        }
    }

    private class ViewHolderFactory extends me.texy.treeview.base.BaseNodeViewFactory {

        @Override
        public me.texy.treeview.base.BaseNodeViewBinder getNodeViewBinder(View v, int viewType) {
            return new ItemViewHolder(v, viewType);
        }
    }

    /**
     * Value held by each tree node. The placeholder root has an empty id and name, and
     * expandToClass matches school ids against id.
     */
    public static class ItemData {
        public String name;
        public String id;

        public ItemData(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class ClassItem extends ItemData {

        /**
         * Set for the class matching the source's class id and for the tapped class; bindView
         * draws it as the row's background shade.
         */
        public boolean checked = false;

        public ClassItem(String id, String name) {
            super(id, name);
        }
    }

    public static class SchoolItem extends ItemData {

        /**
         * True while expandNodeAt waits for children. Cleared by addChildNodes or by the error
         * callback.
         */
        public boolean loading = false;
        /**
         * Comes from the source's uid map: true lists every child of the school, and false lists
         * only those also related to the current user with type 4.
         */
        public boolean includeAll;

        public SchoolItem(String id, String name, boolean includeAll) {
            super(id, name);
            this.includeAll = includeAll;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 100 is the request code sent by onRightTextAction. On return the tree is rebuilt
        // whatever the result code, under a loading dialog that showTree later dismisses.
        if (requestCode == 100) {
            showLoadingDialog();
            loadTree();
            ToastHelper.getInstance().showShortToast(this, StringIds.returnFromHelpToast);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The instrumentation begin and end calls bracket each lifecycle super call, here and in
        // the overrides below.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRightTextAction(View view) {
        super.onRightTextAction(view);
        // The host depends on the test-mode flag. sid is added only after expandToClass has
        // matched a school.
        String url = "https://";
        if (AppProperties.getInstance().isTestMode()) {
            url += "test.school-app.example/static/teacher/index.html?pageType=addClass";
        } else {
            url += "www.school-app.example/teacher/index.html?pageType=addClass";
        }

        if (!TextUtils.isEmpty(selectedClassId)) {
            url += "&sid=";
            url += selectedClassId;
        }

        // The postcard goes through LogisticsCenter.completion before its destination and extras are read;
        // startActivityForResult is used so request code 100 reaches onActivityResult.
        Postcard postcard = com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/app/help")
                .withString("url", url);
        com.alibaba.android.arouter.core.LogisticsCenter.completion(postcard);
        Intent intent = new Intent(this, postcard.getDestination());
        intent.putExtras(postcard.getExtras());
        startActivityForResult(intent, 100);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
