/*
 * Plain mutable holder of public fields for a face's group, rectangle, head angles, scores and
 * publish state, with no behavior.
 */
package com.soldelix.bizgroup.model;

import android.graphics.Rect;

public class GroupRelationState {
    public int groupId;
    public Rect faceRect;
    public float happyScore;
    public float yaw;
    public float pitch;
    /**
     * 是否发布
     */
    public int isPublished;
    public int retain;
    public boolean autoFilled;
    public int score;
}
