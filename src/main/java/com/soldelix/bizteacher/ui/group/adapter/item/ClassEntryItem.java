package com.soldelix.bizteacher.ui.group.adapter.item;

/**
 * Marker model for the row that leads to choosing a class; it holds nothing to bind.
 */
public class ClassEntryItem {
}
