/*
 * Stateless marker type that a multitype list maps to HeaderBinder.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

public class HeaderItem {
}
