/*
 * Base for widgets that mirror one native item. The constructor copies each property through
 * native getters taking the same handle, and the public getters then return those stored values.
 * Subclasses add their own fields in the same way and decide how findItem and addSubItem behave.
 */
package com.soldelix.tonot.libmediaeffect.widgets;

import android.graphics.PointF;
import android.util.SizeF;

public abstract class LQWidgetItem {
    private native String GetID(long item);

    private native float GetWidth(long item);

    private native float GetHeight(long item);

    private native float GetPosX(long item);

    private native float GetPosY(long item);

    private native float GetRotationZ(long item);

    private native boolean GetVisible(long item);

    private native float GetScaleX(long item);

    private native float GetScaleY(long item);

    private native float GetAnchorX(long item);

    private native float GetAnchorY(long item);

    private native float GetTransformX(long item);

    private native float GetTransformY(long item);

    /**
     * These fields are filled only in the constructor and not refreshed, so later changes to the
     * native item do not show up here.
     */
    protected String mId;
    protected SizeF mSize;
    protected PointF mPos;
    protected float mRotationZ;
    protected boolean mVisible;
    protected PointF mScale;
    protected PointF mAnchor;
    protected PointF mTransform;

    /**
     * The handle is used only while this constructor and the subclass constructors run; it is not
     * kept in a field.
     */
    LQWidgetItem(long context) {
        mId = GetID(context);
        // Width and height are paired into a SizeF. Position, scale, anchor and transform are each
        // stored as a PointF of their x and y getters.
        mSize = new SizeF(GetWidth(context), GetHeight(context));
        mPos = new PointF(GetPosX(context), GetPosY(context));
        mRotationZ = GetRotationZ(context);
        mVisible = GetVisible(context);
        mScale = new PointF(GetScaleX(context), GetScaleY(context));
        mAnchor = new PointF(GetAnchorX(context), GetAnchorY(context));
        mTransform = new PointF(GetTransformX(context), GetTransformY(context));
    }

    /**
     * Returns the item whose id equals the argument, or null when there is none in this item's
     * subtree.
     */
    public abstract LQImageItem findItem(String id);

    /**
     * Does nothing by default, so adding a child to a non-group item is silently ignored;
     * LQImageGroup overrides it to keep the child.
     */
    void addSubItem(LQImageItem item) {
    }

    /**
     * The getters return the stored mutable PointF and SizeF objects themselves, so changing them
     * changes this item's state.
     */
    public PointF getAnchor() {
        return mAnchor;
    }

    public String getId() {
        return mId;
    }

    public PointF getPos() {
        return mPos;
    }

    public float getRotationZ() {
        return mRotationZ;
    }

    public PointF getScale() {
        return mScale;
    }

    public SizeF getSize() {
        return mSize;
    }

    public PointF getTransform() {
        return mTransform;
    }

    public boolean isVisible() {
        return mVisible;
    }
}
