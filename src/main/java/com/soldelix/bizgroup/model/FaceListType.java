/*
 * The compiler discards this source-only annotation, but its four int constants stay usable as
 * compile-time values.
 */
package com.soldelix.bizgroup.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface FaceListType {
    int FACE_TEXT_OK = 1;
    int FACE_LIST_OK = 2;
    int FACE_LIST_NOT = 3;
    int FACE_TEXT_NOT = 4;
}
