/*
 * Callback a host activity implements to receive the current selected paths when an action button
 * is tapped.
 */
package com.soldelix.libphoto;

import java.util.List;

public interface ChooseActionCallback {
    void onClickFinish(List<String> paths);

    void onClickGallery(List<String> paths);

    void onClickPublish(List<String> paths);

    void onClickTiledPhoto(List<String> paths);
}
