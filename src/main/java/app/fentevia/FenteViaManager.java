/*
 * Holds the current account's FenteViaDatabase and FenteViaDao as a process-wide singleton and
 * replaces both whenever the account changes.
 */
package app.fentevia;

import android.content.Context;

import app.util.AppProperties;

import com.soldelix.tonot.common.core.AccountListener;
import com.soldelix.tonot.common.core.DataCenter;

/**
 * 云相册特征管理
 */
public class FenteViaManager implements AccountListener {


    private FenteViaDatabase database;
    private FenteViaDao dao;

    /**
     * The holder class delays creating the singleton until getInstance first runs. JVM class
     * initialization guarantees that creation happens once.
     */
    private static class InstanceHolder {
        private final static FenteViaManager INSTANCE = new FenteViaManager();
    }

    public static FenteViaManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public void onAccountChanged() {
        Context context = AppProperties.getInstance().getContext();
        if (database != null) {
            database.close();
        }
        database = new FenteViaDatabase(context, DataCenter.getInstance().getCurrentUid());
        dao = new FenteViaDao(database);
    }

    public FenteViaDao getDao() {
        return dao;
    }

    private FenteViaManager() {}

    @Override
    public void onSuspend() {

    }
}
