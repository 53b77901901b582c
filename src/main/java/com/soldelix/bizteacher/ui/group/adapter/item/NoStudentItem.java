package com.soldelix.bizteacher.ui.group.adapter.item;

/**
 * Marker row shown when there is neither a class group nor a child to list; it holds nothing to bind.
 */
public class NoStudentItem {
}
