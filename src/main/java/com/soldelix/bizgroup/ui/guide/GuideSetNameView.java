/*
 * Empty interface the guide layout implements for its presenter.
 */
package com.soldelix.bizgroup.ui.guide;

public interface GuideSetNameView {
}
