/*
 * Single-method callback invoked once a count has been fetched successfully.
 */
package com.soldelix.bizteacher.ui.gallery;

public interface CountCallback {
    void getCountSuccess();
}
