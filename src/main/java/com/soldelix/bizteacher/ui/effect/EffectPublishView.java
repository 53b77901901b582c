/*
 * Callbacks a publish presenter uses to report resource preparation, effect-pack loading and
 * publish results to its view.
 */
package com.soldelix.bizteacher.ui.effect;

import com.soldelix.bizgroup.model.EffectPackItem;

import java.util.List;

public interface EffectPublishView {
    void loadResFail();

    void loadResSuccess();

    void onPublishSuccess(boolean success);

    void loadEffectPackSuccess(List<EffectPackItem> itemList);

    void loadEffectPackFail();
}
