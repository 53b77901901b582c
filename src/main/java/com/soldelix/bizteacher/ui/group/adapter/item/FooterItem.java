/*
 * Stateless marker type that a multitype list maps to FooterBinder.
 */
package com.soldelix.bizteacher.ui.group.adapter.item;

public class FooterItem {
}
