package com.soldelix.memory.plugin.external;

import com.soldelix.memory.R;

/**
 * Resource ids under the names this package's code uses, each the app resource of that name.
 */
public final class DialogStrings {

    public static final int account_disabled = R.string.account_disabled;
    public static final int confirm = R.string.confirm;
    public static final int login_failed = R.string.login_failed;
    public static final int shareParentTitle = R.string.shareParentTitle;
    public static final int shareTitleFormat = R.string.shareTitleFormat;
    public static final int trial_user_invalid = R.string.trial_user_invalid;
    public static final int weixinNotInstalled = R.string.weixinNotInstalled;

    private DialogStrings() {
    }
}
