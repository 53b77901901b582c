/*
 * Loads the word bank inside a task handed to ThreadManager and holds the screen state shared with
 * WordBankActivity and WordBankContentAdapter: the current tag id, the selected scripts and the
 * opening type. loadData syncs scripts, reads and sorts the tags, then fetches, ranks and sorts
 * the scripts of each tag. It hands both lists to the view through postIfViewAlive. On failure it
 * logs the error and hands over two empty lists, so the view still leaves its loading state.
 */
package com.soldelix.bizteacher.ui.wordbank;

import android.annotation.SuppressLint;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.data.local.WordBankDao;
import app.data.local.WordBankInfo;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class WordBankPresenter extends BasePresenter<WordBankLoadCallback> {
    /**
     * The activity mutates this list directly through getSelectedItems; the adapter's check icons
     * and both apply buttons read it.
     */
    private ArrayList<WordBankInfo> selectedItems;
    private String tagId;
    private int type;

    public WordBankPresenter(WordBankLoadCallback view) {
        super(view);
        // Stays empty until a load sets it from the first tag row.
        this.tagId = "";
        // Matches the default the activity uses when the intent carries no type.
        this.type = 2;
        this.selectedItems = new ArrayList<>();
    }

    public final String getTagId() {
        return this.tagId;
    }

    public final ArrayList<WordBankInfo> getSelectedItems() {
        return this.selectedItems;
    }

    public final int getType() {
        return this.type;
    }

    @SuppressLint({"CheckResult"})
    public final void loadData() {
        ThreadManager.getInstance().execute(new Runnable() {

            // Tags: higher rank first, then by tag name
            final class TagComparator implements Comparator<WordBankInfo> {

                @Override // java.util.Comparator
                public final int compare(WordBankInfo wordBankInfo, WordBankInfo wordBankInfo2) {
                    // Example: ranks 5 and 3 sort as 5 then 3. Equal ranks fall back to the tag
                    // names in natural string order.
                    int rank = wordBankInfo2.getRank();
                    if (rank > wordBankInfo.getRank()) {
                        return 1;
                    }
                    if (wordBankInfo2.getRank() < wordBankInfo.getRank()) {
                        return -1;
                    }
                    String tagName = wordBankInfo.getTagName();
                    String tagName2 = wordBankInfo2.getTagName();
                    return tagName.compareTo(tagName2);
                }
            }

            // Scripts: lower rank first, then shorter script first
            final class ScriptComparator implements Comparator<WordBankInfo> {

                @Override // java.util.Comparator
                public final int compare(WordBankInfo wordBankInfo, WordBankInfo wordBankInfo2) {
                    // Example: ranks 0 and 2 sort 0 first. With equal ranks, "Hi" comes before
                    // "Hello there" because its script is shorter.
                    int rank = wordBankInfo2.getRank();
                    if (rank > wordBankInfo.getRank()) {
                        return -1;
                    }
                    if (wordBankInfo2.getRank() >= wordBankInfo.getRank()) {
                        return Intrinsics.compare(wordBankInfo.getScript().length(), wordBankInfo2.getScript().length());
                    }
                    return 1;
                }
            }

            @Override // java.lang.Runnable
            public void run() {
                final List<WordBankInfo> allScripts = new ArrayList<>();
                DataCenter.getInstance().syncScripts();
                WordBankDao wordBankDao = DataCenter.getWordBankDao();
                final List list = wordBankDao.getAllWithCounts();
                if (list != null && !list.isEmpty()) {
                    Object obj = list.get(0);
                    // The current tag comes from the first row as the DAO returned it, before the
                    // sort below reorders the list.
                    String firstTagId = ((WordBankInfo) obj).getTagId();
                    WordBankPresenter.this.setTagId(firstTagId);
                    CollectionsKt.sortWith(list, new TagComparator());
                    for (Object tag : list) {
                        WordBankInfo wordBankInfo = (WordBankInfo) tag;
                        List<WordBankInfo> scriptList = wordBankDao.getByTagId(wordBankInfo.getTagId());
                        for (WordBankInfo info : scriptList) {
                            // Overwrites each script's rank with the count the session store
                            // returns for its script id, so ScriptComparator orders scripts by
                            // that count.
                            info.setRank(DataCenter.getSessionStore().countByScriptId(info.getScriptId()));
                        }
                        CollectionsKt.sortWith(scriptList, new ScriptComparator());
                        // Appending tag by tag keeps the scripts grouped in tag order. The content
                        // adapter's tag labels and the activity's tag-to-script scroll both depend
                        // on that grouping.
                        allScripts.addAll(scriptList);
                    }
                }
                WordBankPresenter.this.postIfViewAlive(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        // The view is fetched again inside the posted task and checked for null
                        // before use.
                        WordBankLoadCallback view = WordBankPresenter.this.getView();
                        if (view != null) {
                            // The sorted tag list goes out as the tags and allScripts as the
                            // content. With no tags, allScripts stays empty.
                            view.loadSuccess(list, allScripts);
                        }
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override // com.soldelix.tonot.common.utils.ThreadManager.ExceptionCallback
            public final void onError(Exception e2) {
                Logger2.d("WordBankPresenter", "loadData error %s", e2);
                WordBankPresenter.this.postIfViewAlive(new Runnable() {
                    @Override // java.lang.Runnable
                    public final void run() {
                        WordBankLoadCallback view = WordBankPresenter.this.getView();
                        if (view != null) {
                            // Failure delivers two empty lists, so loadSuccess still runs and
                            // dismisses the loading dialog.
                            view.loadSuccess(new ArrayList(), new ArrayList());
                        }
                    }
                });
            }
        });
    }

    public final void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public final void setType(int type) {
        this.type = type;
    }
}
