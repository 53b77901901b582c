/*
 * Item list adapter that also answers span queries for a table layout. Setting items indexes every
 * TableCell in the list into a TableCoordinator, and later column/row lookups go through it to
 * return a cell index. Items that are not cells stay in the list but both span queries ignore
 * them.
 */
package com.soldelix.tonot.uibase.widget.table;

import com.soldelix.tonot.uibase.TypedItemList;

import java.util.List;

public class TableAdapter extends TypedItemList implements TableLayoutManager.SpanLookup {
    private TableCoordinator coordinator = new TableCoordinator();

    @Override
    public int[] getSpanOffsets(int position) {
        // Callers get null for any item that is not a TableCell and must handle it.
        Object item = getItem(position);
        if (item instanceof TableCell) {
            TableCell tmp = (TableCell) item;
            return new int[]{tmp.getColumn(), tmp.getRow()};
        }

        return null;
    }

    @Override
    public int findSpanIndex(int x, int y) {
        // -1 means no cell covers (x, y). The index counts only TableCell items in list order, so
        // it differs from the list position when other items come first.
        final TableCell cell = coordinator.findCell(x, y);
        if (cell == null) {
            return -1;
        }
        return cell.getIndex();
    }

    @Override
    public void setItems(List<?> items) {
        // The coordinator must be reset before addCell, and sortLevels must follow all adds before
        // findCell can search. The base list is updated only after indexing.
        coordinator.initialize(items.size());
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof TableCell) {
                coordinator.addCell((TableCell) item);
            }
        }

        coordinator.sortLevels();

        super.setItems(items);
    }
}
