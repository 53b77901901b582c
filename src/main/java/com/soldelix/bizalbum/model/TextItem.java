/*
 * Declares an empty final type with no fields and no behaviour beyond what Object provides.
 */
package com.soldelix.bizalbum.model;

public final class TextItem {
}
