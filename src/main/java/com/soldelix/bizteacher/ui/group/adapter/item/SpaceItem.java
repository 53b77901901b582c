package com.soldelix.bizteacher.ui.group.adapter.item;

/**
 * Marker model for a blank spacer row; it holds nothing to bind.
 */
public class SpaceItem {
}
