/*
 * Pairs one effect item with its logo item. Both start as null and get values only through the
 * setters.
 */
package com.soldelix.bizgroup.model;

public class EffectPackItem {
    private EffectItem mEffectItem;
    private EffectLogoItem mLogoItem;

    public EffectItem getEffectItem() {
        return mEffectItem;
    }

    public EffectLogoItem getLogoItem() {
        return mLogoItem;
    }

    public void setEffectItem(EffectItem effectItem) {
        mEffectItem = effectItem;
    }

    public void setLogoItem(EffectLogoItem logoItem) {
        mLogoItem = logoItem;
    }
}
