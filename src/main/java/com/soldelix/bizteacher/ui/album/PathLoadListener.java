/*
 * Callback that receives the item list once a path load succeeds.
 */
package com.soldelix.bizteacher.ui.album;

import java.util.List;

public interface PathLoadListener {
    void onLoadPathSuccess(List<Object> recycleItems);
}
