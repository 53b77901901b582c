/*
 * Loads word bank entries for the album screen on a ThreadManager worker and hands the results
 * back through postIfViewAlive. The worker reads bankId and albumId when it runs, not when the
 * load method is called, so the setters must be called before loading. loadTagList fetches the
 * entries for one tag and, when an album id is set, drops those whose script id is already in that
 * album. loadTag syncs scripts and then fetches every entry. Both report failure by logging and
 * passing an empty list to the same success callback, so the view has no separate error path.
 */
package com.soldelix.bizteacher.ui.wordbank.album;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.BasePresenter;
import com.winom.olog.Logger2;

import app.data.local.WordBankDao;
import app.data.local.WordBankInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WordBankAlbumPresenter extends BasePresenter<WordBankAlbumView> {

    /**
     * Empty or null means no album, and loadTagList then skips the filter.
     */
    private String albumId = "";
    /**
     * Stays -1 until setPosition is called; it is only stored and read back.
     */
    private int position = -1;

    /**
     * Tag id passed to getByTagId in loadTagList; empty until setBankId is called.
     */
    private String bankId = "";

    public WordBankAlbumPresenter(WordBankAlbumView view) {
        super(view);
    }

    public final String getAlbumId() {
        return this.albumId;
    }

    public final int getPosition() {
        return this.position;
    }

    public final String getBankId() {
        return this.bankId;
    }

    public final void loadTagList() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // The list is filtered in place below, so it.remove() needs the returned list to
                // support removal.
                final List list = DataCenter.getWordBankDao().getByTagId(WordBankAlbumPresenter.this.getBankId());
                // With an album set, drop the entries whose script id already belongs to it.
                if (!(WordBankAlbumPresenter.this.getAlbumId() == null || WordBankAlbumPresenter.this.getAlbumId().length() == 0)) {
                    // For example, album scripts a, b and c with entries whose script ids are a
                    // and d leave only the d entry; contains is a linear search over scriptIds for
                    // each entry.
                    List<String> scriptIds = DataCenter.getSessionStore().findScriptIdsByClassId(WordBankAlbumPresenter.this.getAlbumId());
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        WordBankInfo next = (WordBankInfo) it.next();
                        if (scriptIds.contains(next.getScriptId())) {
                            it.remove();
                        }
                    }
                }
                // The final list is captured by the posted Runnable, which passes it to the view
                // instead of calling the view from the worker thread.
                WordBankAlbumPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        WordBankAlbumView view = WordBankAlbumPresenter.this.getView();
                        view.onLoadTagListSuccess(list);
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public final void onError(Exception exception) {
                // A failure in the fetch or the filter ends here, and the view gets an empty list
                // that looks the same as a tag with no entries.
                Logger2.error("WordBankPresenter", "getTagList error %s", exception);
                WordBankAlbumPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        WordBankAlbumPresenter.this.getView().onLoadTagListSuccess(new ArrayList());
                    }
                });
            }
        });
    }

    public final void loadTag() {
        ThreadManager.getInstance().execute(new Runnable() {
            @Override
            public final void run() {
                // getAll runs only after the sync returns on this same worker; if the sync throws,
                // the read is skipped and onError runs.
                DataCenter.getInstance().syncScripts();
                WordBankDao dao = DataCenter.getWordBankDao();
                final List list = dao.getAll();
                WordBankAlbumPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        WordBankAlbumView view = WordBankAlbumPresenter.this.getView();
                        view.onLoadTagSuccess(list);
                    }
                });
            }
        }, new ThreadManager.ExceptionCallback() {
            @Override
            public final void onError(Exception exception) {
                // As in loadTagList, an empty list stands in for the failed result.
                Logger2.error("WordBankPresenter", "loadTag error %s", exception);
                WordBankAlbumPresenter.this.postIfViewAlive(new Runnable() {
                    @Override
                    public final void run() {
                        WordBankAlbumPresenter.this.getView().onLoadTagSuccess(new ArrayList());
                    }
                });
            }
        });
    }

    public final void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final void setBankId(String bankId) {
        this.bankId = bankId;
    }
}
