/*
 * Holds one table cell's starting column and row, its row and column spans, and the index
 * TableCoordinator assigns.
 */
package com.soldelix.tonot.uibase.widget.table;

/**
 * 封装表格信息
 *
 */
public class TableCell {
    private int column;
    private int row;
    private int rowSpan;
    /**
     * findCell treats coverage as half-open: columns from column up to but excluding column +
     * columnSpan, and the same for rows.
     */
    private int columnSpan;
    /**
     * Assigned sequentially by TableCoordinator in the order cells are added, counting from 0.
     */
    private int index;

    public int getIndex() {
        return index;
    }

    public int getRow() {
        return row;
    }

    public int getColumnSpan() {
        return columnSpan;
    }

    public int getColumn() {
        return column;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
