/*
 * Single callback reporting that a search load has completed successfully.
 */
package com.soldelix.bizteacher.ui.search;

public interface SearchLoadListener {
    void loadSuccess();
}
