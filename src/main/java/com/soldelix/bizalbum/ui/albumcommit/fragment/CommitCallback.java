/*
 * Reports a loaded list of rows, or an error message.
 */
package com.soldelix.bizalbum.ui.albumcommit.fragment;

import java.util.List;

public interface CommitCallback {

    void loadSuccess(List<Object> list);

    void onError(String msg);

}
