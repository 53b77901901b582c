/*
 * Binds the configuration storage of BaseConfig to the sysconfig table, with the given Looper.
 */
package app.data.local;

import android.os.Looper;

import app.data.base.BaseConfig;

public class SysConfigDao extends BaseConfig {
    public SysConfigDao(CommonDatabaseHelper helper, Looper looper) {
        super(helper, "sysconfig", looper);
    }

}
