/*
 * Gson target for a titled block of text, holding a title and a list of content entries, each with
 * a text and a type string.
 */
package com.soldelix.bizgroup.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MultiPhotoTextItem {
    @SerializedName("title")
    public String title;
    @SerializedName("content")
    public List<Content> content;

    public static class Content {
        @SerializedName("text")
        public String text;

        @SerializedName("type")
        public String type;
    }
}
