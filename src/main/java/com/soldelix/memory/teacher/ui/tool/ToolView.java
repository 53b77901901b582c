/*
 * Callbacks through which the presenter delivers tool album data or reports a load failure.
 */
package com.soldelix.memory.teacher.ui.tool;

import com.soldelix.tonot.common.network.ToolsService;

public interface ToolView {
    void updateAlbumItem(ToolsService.ToolAlbumItem item);
    void onLoadFail();
}
