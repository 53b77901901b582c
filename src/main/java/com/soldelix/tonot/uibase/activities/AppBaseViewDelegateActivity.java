package com.soldelix.tonot.uibase.activities;

import com.soldelix.tonot.uibase.mvx.activity.BaseViewDelegateActivity;
import com.soldelix.tonot.uibase.mvx.v.BaseView;

/**
 * 继承自BaseViewDelegateActivity的子类
 *
 * @param <V> 对接的BaseView子类
 */
public abstract class AppBaseViewDelegateActivity<V extends BaseView> extends BaseViewDelegateActivity<V> {
}
