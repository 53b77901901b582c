/*
 * Abstract check-album presenter base that hands BasePresenter a null view.
 */
package com.soldelix.bizgroup.ui.checkalbum;

import com.soldelix.tonot.uibase.BasePresenter;

public abstract class BaseCheckAlbumPresenter extends BasePresenter<Object> {

    protected BaseCheckAlbumPresenter() {
        super(null);
    }

}
