package com.soldelix.bizteacher.ui.group.adapter.item;

/**
 * Marker model for an action row of the group list; it holds nothing to bind.
 */
public class ActionItem {
}
