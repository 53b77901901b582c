/*
 * Carries the ids that place an entry in an album (album, class, page, sheet, order, child and
 * element ids) together with a tag, script text, script id, path and a diff value.
 * buildImageSlotRequest turns them into an AlbumImageRequest, taking the location ids from this
 * item but the element ids from the item it is passed, so both must be filled before it is called.
 * clearScript empties the script fields and keeps every id.
 */
package com.soldelix.bizteacher.model;

import com.soldelix.libimage.BaseImageView;

import app.album.render.AlbumImageRequest;

public class WordBankItem {

    private String albumId; //相册Id
    private String classId; //班级id
    private String pageId;  //页Id
    /**
     * This and the ids below have no comment of their own and stay null until their setters run.
     */
    private String orderId;
    private String childId;
    private String sheetId;
    private String childElementId;
    private String elementId;
    private String imageChildElementId;
    private String childName;
    private String script;
    private String tag;
    private String path;
    private String diff;
    private String scriptId;

    public WordBankItem() {
    }

    /**
     * Leaves every id, path and diff null; only tag and script are set.
     */
    public WordBankItem(String tag, String script) {
        this.tag = tag;
        this.script = script;
    }

    /**
     * Order, album, sheet, page and child ids and the diff come from this object, while element id
     * and image child element id come from the argument; passing this object itself uses its own
     * element ids. A null argument throws NullPointerException. The trailing arguments are fixed
     * as null, 0, 0 and null, and diff is set on the request after it is built rather than through
     * the constructor.
     */
    public AlbumImageRequest buildImageSlotRequest(BaseImageView baseImageView, WordBankItem wordBankItem) {
        final AlbumImageRequest imageSlotRequest = new AlbumImageRequest(
                baseImageView,
                getOrderId(),
                getAlbumId(),
                getSheetId(),
                getPageId(),
                getChildId(),
                wordBankItem.getElementId(),
                wordBankItem.getImageChildElementId(),
                null,
                0, 0, null
        );
        imageSlotRequest.setDiff(getDiff());
        return imageSlotRequest;
    }

    public String getTag() {
        return tag;
    }

    public String getScript() {
        return script;
    }

    /**
     * Stores into childElementId, which buildImageSlotRequest never reads; the request uses
     * imageChildElementId instead.
     */
    public void setChildElementId(String imageId) {
        this.childElementId = imageId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setImageChildElementId(String imageChildElementId) {
        this.imageChildElementId = imageChildElementId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    public String getChildElementId() {
        return childElementId;
    }

    public String getElementId() {
        return elementId;
    }

    public String getImageChildElementId() {
        return imageChildElementId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSheetId() {
        return sheetId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getClassId() {
        return classId;
    }

    public String getChildId() {
        return childId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getChildName() {
        return childName;
    }

    public String getPath() {
        return path;
    }

    public String getDiff() {
        return diff;
    }

    public String getScriptId() {
        return scriptId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public void setDiff(String diff) {
        this.diff = diff;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    /**
     * Sets both fields to empty strings rather than null, so getScript and getScriptId return ""
     * afterwards; tag, path, diff and ids are kept.
     */
    public void clearScript() {
        script = "";
        scriptId = "";
    }
}
