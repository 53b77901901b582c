/*
 * Presenter for the preview screen; it holds only its page-selection view.
 */
package com.soldelix.bizteacher.ui.mix;

import com.soldelix.tonot.uibase.BasePresenter;

public class MixPreviewPresenter extends BasePresenter<PageSelectionListener> {
	public MixPreviewPresenter(PageSelectionListener view) {
		super(view);
	}
}
