/*
 * Lets the user pick one member of a class and returns that member's uid to the caller under
 * CHILDREN_ID. The class id and an optional current child id arrive as extras. On start the screen
 * asks ChoosePersonPresenter to load the class's members and the current child's nickname, and the
 * presenter answers through the ChoosePersonView callbacks. getPersonSuccess fills the list and
 * the side letter bar, and a pick is refused when its uid is in the known-id set. The toolbar's
 * right text opens an add-student screen with request code 100, and the list is reloaded when that
 * screen returns.
 */
package com.soldelix.bizteacher.ui.person;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.soldelix.bizteacher.adapter.EntityListAdapter;
import com.soldelix.tonot.common.storage.users.entity.EntityInfo;
import com.soldelix.tonot.uibase.activities.MvpActivity;
import com.soldelix.tonot.uibase.tools.PinyinUtils;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.SideBar;

import app.resource.ColorIds;
import app.resource.DrawableIds;
import app.resource.IdRes;
import app.resource.ResourceIds;
import app.resource.StringIds;
import app.util.AppUtils;

import java.util.List;
import java.util.Set;

public class ChoosePersonActivity extends MvpActivity<ChoosePersonPresenter> implements ChoosePersonView {
    /**
     * Same key for the incoming current child id and for the chosen uid in the result intent.
     */
    public static final String CHILDREN_ID = "childrenId";

    private RecyclerView personList;
    private SideBar sideBar;

    private String classId;
    private String childrenId;

    /**
     * Set after the first successful load, so only a later reload (after the add-student screen
     * returns) shows the toast.
     */
    private boolean hasLoadedOnce;

    /**
     * childrenId may be null or empty, in which case loadChildrenNick does nothing and no subtitle
     * is set.
     */
    public static Intent newIntent(Context context, String classId, String childrenId) {
        Intent intent = new Intent(context, ChoosePersonActivity.class);
        intent.putExtra("classId", classId);
        intent.putExtra(CHILDREN_ID, childrenId);
        return intent;
    }

    @Override
    protected ChoosePersonPresenter onCreatePresenter() {
        return new ChoosePersonPresenter(this);
    }

    @Override
    protected void onInitView(Bundle bundle) {
        super.onInitView(bundle);
        if (getIntent() == null) {
            return;
        }
        classId = getIntent().getStringExtra("classId");
        // A missing extra leaves childrenId at null.
        if (getIntent().getStringExtra(CHILDREN_ID) != null) {
            childrenId = getIntent().getStringExtra(CHILDREN_ID);
        }
        com.winom.olog.Log.info("ChoosePersonActivity", "Choose Children of Class: " + classId);
        // Without a class id nothing is loaded and the list stays empty; the loading dialog is
        // never shown, so nothing waits to dismiss it.
        if (TextUtils.isEmpty(classId)) {
            return;
        }
        // The dialog is closed again by getPersonSuccess or getPersonFail.
        showLoadingDialog();
        presenter.loadPersons(classId);
        presenter.loadChildrenNick(childrenId);
    }

    @Override
    protected void onInitData(Bundle bundle) {
        super.onInitData(bundle);
        setContentView(ResourceIds.k);
        initToolbar();
        setToolbarTitle(getString(StringIds.Y0));
        showRightText(true, AppUtils.getString2(StringIds.j9),
                DrawableIds.o, AppUtils.getColor(ColorIds.g));
        personList = findViewById(IdRes.O3);
        TextView focusedTextView = findViewById(IdRes.u8);
        sideBar = findViewById(IdRes.A4);
        sideBar.setTextView(focusedTextView);
        // Touching a letter scrolls the list to the first entry whose nickname starts with that
        // letter.
        sideBar.setOnTouchingLetterChangedListener(this::scrollToLetter);
    }

    public void getIdSuccess(Set<String> idSet) {

    }

    @Override
    public void getChildrenNick(String word) {
        // The nickname is formatted into a string resource and shown as the toolbar subtitle.
        setToolbarSubtitle(AppUtils.getFormattedString(StringIds.X0, word));
    }


    @Override
    public void getPersonSuccess(List<EntityInfo> list, Set<String> knownIdSet, List<String> firstLetter) {
        dismissLoadingDialog();
        // Adding the current child's id means picking the child already chosen is refused in
        // onPersonChosen, like ids the presenter marked.
        knownIdSet.add(childrenId);
        personList.setLayoutManager(new LinearLayoutManager(this));
        // The same set goes to the adapter and to the click handler, so both see the added id.
        EntityListAdapter adapter = new EntityListAdapter(list,
                entity -> onPersonChosen(knownIdSet, entity),
                knownIdSet);
        personList.setAdapter(adapter);
        if (hasLoadedOnce) {
            ToastHelper.getInstance().showShortToast(this, StringIds.J7);
        }
        // The bar shows only the letters present in the list, in the order the presenter found
        // them.
        sideBar.setPyData(firstLetter.toArray(new String[0]));
        sideBar.invalidate();
        hasLoadedOnce = true;
    }

    @Override
    public void getPersonFail() {
        dismissLoadingDialog();
        ToastHelper.getInstance().showShortToast(this, StringIds.u7);
    }


    /**
     * A uid in knownIdSet gets a toast and the screen stays open; any other uid is returned as
     * RESULT_OK and the screen closes.
     */
    private void onPersonChosen(Set<String> knownIdSet, EntityInfo entity) {
        if (knownIdSet.contains(entity.getUid())) {
            ToastHelper.getInstance().showShortToast(this, StringIds.W0);
            return;
        }
        Intent safeIntent = new Intent();
        safeIntent.putExtra(CHILDREN_ID, entity.getUid());
        setResult(RESULT_OK, safeIntent);
        finish();
    }

    /**
     * Linear scan from the top for the first entity whose first pinyin letter, upper-cased, equals
     * s; an empty nickname counts as "#". With no match the scroll position is left as it is.
     * Example: touching "B" on a list of A…, B… nicknames scrolls to the first B entry.
     */
    private void scrollToLetter(String s) {
        if (personList.getAdapter() == null || personList.getLayoutManager() == null) {
            return;
        }
        for (int i = 0; i < personList.getAdapter().getItemCount(); i++) {
            EntityInfo entity = ((EntityListAdapter) personList.getAdapter()).getEntity(i);
            String nickname = entity.getNickname();
            String fp;
            if (TextUtils.isEmpty(nickname)) {
                fp = "#";
            } else {
                // 汉字转换成拼音
                String pinyin = PinyinUtils.toPinyin(nickname);
                // Only the first character of the pinyin is compared.
                fp = pinyin.substring(0, 1).toUpperCase();
            }
            if (fp.equals(s)) {
                personList.getLayoutManager().scrollToPosition(i);
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used in onRightTextAction; the reload runs whatever the result
        // code is.
        if (requestCode == 100) {
            showLoadingDialog();
            presenter.loadPersons(classId);
        }
    }

    @Override
    protected void onRightTextAction(View v) {
        super.onRightTextAction(v);
        // The route is resolved to its destination class by hand so the screen can be started with
        // startActivityForResult and its return reaches onActivityResult.
        Postcard postcard = com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/biz/addStudent").withString("classId", classId);
        com.alibaba.android.arouter.core.LogisticsCenter.completion(postcard);
        Intent intent = new Intent(this, postcard.getDestination());
        intent.putExtras(postcard.getExtras());
        startActivityForResult(intent, 100);
    }
}
