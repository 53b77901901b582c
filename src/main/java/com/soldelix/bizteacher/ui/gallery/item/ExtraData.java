/*
 * Mutable extra information for a photo (name, note, flags, location, tags, summary and source)
 * that can be shallow-cloned.
 */
package com.soldelix.bizteacher.ui.gallery.item;

import app.cache.art.ArtSource;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片的额外信息
 */
public class ExtraData implements Cloneable {
    public String name; // 照片名称
    public String note;
    public int order;
    public int level;
    public boolean starred;
    public boolean hidden;
    public boolean enabled;
    public boolean verified;
    public Double latitude;
    public Double longitude;
    public List<ArtSource> tags;
    public String summary;
    public String source;
    public int kind;
    public String tag;

    /**
     * Creates the tag list on first use, then appends a new ArtSource with the given title and
     * content. Duplicate titles are kept as separate entries.
     */
    public void addTag(String title, String content) {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        ArtSource source = new ArtSource();
        source.setTitle(title);
        source.setContent(content);
        tags.add(source);
    }

    /**
     * super.clone copies fields shallowly, so the clone shares the same tags list and ArtSource
     * objects as the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
