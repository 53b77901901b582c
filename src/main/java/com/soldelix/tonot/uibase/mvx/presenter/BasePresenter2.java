package com.soldelix.tonot.uibase.mvx.presenter;

/**
 * Extends BaseViewModel and adds no members of its own.
 */
public class BasePresenter2 extends BaseViewModel {
}
