/*
 * Pairs a title string with an LQPosterLabel. The no-arg constructor passes mask 3 through the
 * mask-driven constructor, so it starts with an empty title and a null label.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.tonot.libmediaeffect.poster.LQPosterLabel;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PosterTitleItem {
    private LQPosterLabel lqPosterLabel;
    private String title;

    public final LQPosterLabel getLqPosterLabel() {
        return this.lqPosterLabel;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setLqPosterLabel(LQPosterLabel lqPosterLabel) {
        this.lqPosterLabel = lqPosterLabel;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public PosterTitleItem(String title, LQPosterLabel lqPosterLabel) {
        this.title = title;
        this.lqPosterLabel = lqPosterLabel;
    }

    // Bits of mask select which arguments fall back to their defaults
    public PosterTitleItem(String title, LQPosterLabel lqPosterLabel, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : title, (mask & 2) != 0 ? null : lqPosterLabel);
    }

    public PosterTitleItem() {
        this(null, null, 3, null);
    }
}
