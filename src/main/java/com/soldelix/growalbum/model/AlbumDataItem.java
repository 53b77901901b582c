/*
 * Mutable holder for a byte array, a string named md5 and a modified flag. Nothing here computes
 * md5 from data, so setting one never updates the other. getData returns the stored array itself.
 */
package com.soldelix.growalbum.model;

public class AlbumDataItem {
    private byte[] data;

    private String md5;

    private boolean hasModifyAlbum;

    public byte[] getData() {
        return data;
    }

    public String getMd5() {
        return md5;
    }

    public boolean isHasModifyAlbum() {
        return hasModifyAlbum;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setHasModifyAlbum(boolean hasModifyAlbum) {
        this.hasModifyAlbum = hasModifyAlbum;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
