/*
 * Stateless marker type that a multitype list maps to DividerBinder.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

public class DividerItem {
}
