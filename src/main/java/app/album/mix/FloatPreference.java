/*
 * Keeps one float setting in memory and mirrors it to the account meta store. Construction loads
 * it, giving 0 when nothing is stored, and save updates both copies.
 */
package app.album.mix;

import com.soldelix.tonot.common.core.DataCenter;

public class FloatPreference {
    public float value;

    public FloatPreference() {
        this.value = 0.0f;
        load();
    }

    public void load() {
        value = DataCenter.getAccountStorage().getMetaStore().getFloatSetting48(0.0f);
    }

    public void save(float newValue) {
        value = newValue;
        DataCenter.getAccountStorage().getMetaStore().setFloatSetting48(newValue);
    }
}
