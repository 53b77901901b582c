/*
 * Callbacks the preview presenter uses to report export, resource preparation and effect-pack
 * results to its view.
 */
package com.soldelix.bizteacher.ui.effect;

import com.soldelix.bizgroup.model.EffectPackItem;

import java.util.List;

public interface EffectPreviewView {
    void onImageResult(boolean success, String imagePath);
    void loadResFail();
    void loadResSuccess();
    void loadEffectPackSuccess(List<EffectPackItem> itemList);
    void loadEffectPackFail();
}
