/*
 * Adds a "tab" string to the page label fields; it stays empty when the JSON lacks the key.
 */
package com.soldelix.tonot.libmediaeffect.poster;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.libmediaeffect.page.LQPageLabel;

public final class LQPosterLabel extends LQPageLabel {
    @SerializedName("tab")
    private String mTab = "";

    public String getTab() {
        return this.mTab;
    }
}
