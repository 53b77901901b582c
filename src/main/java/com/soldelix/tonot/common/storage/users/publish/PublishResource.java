/*
 * Holds one publish resource as a serializable bean: file md5 and path, progress as current and
 * total sizes, group ids, a child element id, a rectangle, a type and art resource ids. Plain
 * getters and setters expose each field. Custom writeObject and readObject carry the RectF after
 * the default fields as a flag plus four floats.
 */
package com.soldelix.tonot.common.storage.users.publish;

import android.graphics.RectF;

import androidx.annotation.Keep;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Keep
public class PublishResource implements Serializable {
    /**
     * 文件md5
     */
    private String md5;

    private String path;

    private List<Integer> groupId;
    /**
     * 资源id
     */
    private String resourceId;
    /**
     * 是否是特效资源
     */
    private boolean isEffect = false;
    /**
     * 文件当前大小
     */
    private long current;
    /**
     * 文件总大小
     */
    private long total;

    private String childElementId;

    private RectF rectF;

    private int type;

    private List<String> artResourceIdList;


    public List<String> getArtResourceIdList() {
        return artResourceIdList;
    }

    public String getChildElementId() {
        return childElementId;
    }

    public long getCurrent() {
        return current;
    }

    public List<Integer> getGroupId() {
        // A null list yields a fresh empty list on each call, so items added to the returned list
        // are not stored; setGroupId is needed to keep them.
        return groupId == null ? new ArrayList<>() : groupId;
    }

    public String getMd5() {
        return md5;
    }

    public String getPath() {
        return path;
    }

    public RectF getRectF() {
        return rectF;
    }

    public String getResourceId() {
        return resourceId;
    }

    public long getTotal() {
        return total;
    }

    public int getType() {
        return type;
    }

    public boolean isEffect() {
        return isEffect;
    }

    public void setArtResourceIdList(List<String> artResourceIdList) {
        this.artResourceIdList = artResourceIdList;
    }

    public void setChildElementId(String childElementId) {
        this.childElementId = childElementId;
    }

    public void setCurrent(long current) {
        this.current = current;
    }

    public void setEffect(boolean effect) {
        isEffect = effect;
    }

    public void setGroupId(List<Integer> groupId) {
        this.groupId = groupId;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRectF(RectF rectF) {
        this.rectF = rectF;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * RectF is not Serializable, so its four edges are written after the default fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // rectF is cleared for defaultWriteObject so the RectF is not written there, and the
        // finally restores it even if writing fails, leaving the live object unchanged.
        RectF rect = rectF;
        rectF = null;
        try {
            out.defaultWriteObject();
        } finally {
            rectF = rect;
        }
        // The flag comes first so readObject knows whether four floats follow; a null rectangle
        // writes just false.
        out.writeBoolean(rect != null);
        if (rect != null) {
            out.writeFloat(rect.left);
            out.writeFloat(rect.top);
            out.writeFloat(rect.right);
            out.writeFloat(rect.bottom);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // rectF was written as null, so it stays null here until the trailing data is read.
        in.defaultReadObject();
        boolean hasRect;
        try {
            hasRect = in.readBoolean();
        } catch (EOFException e) {
            // Data saved without the trailing edges carries no rectangle.
            return;
        }
        if (hasRect) {
            // Java evaluates arguments left to right, so the four reads fill left, top, right and
            // bottom in the order writeObject wrote them.
            rectF = new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        }
    }

    @Override
    public String toString() {
        // Prints every field, with the rectangle shown through RectF's own toString.
        return "PublishResource{" +
                "md5='" + md5 + '\'' +
                ", path='" + path + '\'' +
                ", groupId=" + groupId +
                ", resourceId='" + resourceId + '\'' +
                ", isEffect=" + isEffect +
                ", current=" + current +
                ", total=" + total +
                ", childElementId='" + childElementId + '\'' +
                ", rectF=" + rectF +
                ", type=" + type +
                ", artResourceIdList=" + artResourceIdList +
                '}';
    }
}
