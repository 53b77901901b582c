/*
 * Stateless marker type that a multitype list maps to AddPhotoBinder.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

public class AddPhotoItem {
}
