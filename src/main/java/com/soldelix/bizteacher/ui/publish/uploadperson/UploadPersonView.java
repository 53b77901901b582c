/*
 * Empty view contract that the person picker activity implements for its presenter.
 */
package com.soldelix.bizteacher.ui.publish.uploadperson;

public interface UploadPersonView {
}
