/*
 * Stores and loads AccountInfo rows in the accounts table, keyed by the uid column. Writes go
 * through BaseDao, and lookup by uid uses a direct one-row query.
 */
package app.data.local;

import android.database.Cursor;

import app.data.base.BaseDao;
import app.data.base.ConvertException;

public class AccountDao extends BaseDao<String, AccountInfo> {
    public AccountDao(CommonDatabaseHelper databaseHelper) {
        super("accounts", "uid", databaseHelper);
    }

    public void saveAccount(AccountInfo accountInfo) {
        // A result of -1 from insertOrUpdate counts as failure; then nothing is logged and the
        // caller gets no signal.
        boolean isOk = insertOrUpdate(accountInfo) != -1;
        if (isOk) {
            com.winom.olog.Log.infoFormat("AccountDao", "insert or update account, uid: %s", accountInfo.getUid());
        }
    }

    public AccountInfo findByUid(String uid) {
        // With no matching row this object is still returned, with null uid, so callers check its
        // fields rather than testing for null.
        AccountInfo accountInfo = new AccountInfo();
        try (Cursor ct = getDatabaseHelper().getReadableDatabase().query(getTableName(), null, "uid=?", new String[]{uid}, null, null, null, "1")) {
            if (ct.moveToFirst()) {
                try {
                    accountInfo.convertFrom(ct);
                } catch (ConvertException e) {
                    com.winom.olog.Log.exception("AccountDao", "Convert Exception", e);
                }
            }
        }
        return accountInfo;
    }

    @Override
    protected AccountInfo newEntity() {
        return new AccountInfo();
    }
}
