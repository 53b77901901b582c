/*
 * Indexes table cells into column-keyed buckets called levels, so that a column and row can be
 * mapped back to the covering cell. Call initialize, then addCell for each cell, then sortLevels
 * once. After that, findCell binary-searches the sorted level keys for the column and scans only
 * that bucket. Row-1 cells define the levels, and cells in later rows join the last registered
 * level at or left of their column, sometimes also the next one.
 */
package com.soldelix.tonot.uibase.widget.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对表格进行定位
 *
 */
public class TableCoordinator {
    /**
     * A cell can appear in two bucket lists but still carries one index.
     */
    private Map<Integer, List<TableCell>> cellsByLevel;
    /**
     * Ascending copy of the map keys, used by findCell's binary search.
     */
    private Integer[] sortedLevels;
    /**
     * Set to 1 by initialize; smaller columns are stored under level 1, so no key is ever below 1.
     */
    private int minLevel;
    private int nextIndex;

    /**
     * Levels registered by row-1 cells in insertion order, with levelSet rejecting duplicates;
     * both are used only while adding.
     */
    private List<Integer> levels;
    private Set<Integer> levelSet;

    /**
     * newOne is false for a cell's second placement, so nextIndex advances once per cell.
     */
    private void addToLevel(TableCell cell, int level, boolean newOne) {
        List<TableCell> cells = cellsByLevel.get(level);
        if (cells == null) {
            cells = new ArrayList<>();
            cellsByLevel.put(level, cells);
        }

        if (newOne) {
            cell.setIndex(nextIndex);
            nextIndex++;
        }

        cells.add(cell);
    }

    /**
     * Invariant: levels[low] < tofind <= levels[high], with both starting just outside the range.
     * Returns the exact match, else the largest smaller value's position, else -1. Example with
     * {1,3,5}: for 4, low ends at 1 and high at 2; levels[2] is 5, so 1 (level 3) is returned. For
     * 0, low stays -1, so -1 is returned.
     */
    private static int binarySearchLevel(Integer[] levels, int begin, int length, int tofind) {
        int end = begin + length;
        int low = begin - 1;
        int high = end;
        while (high - low > 1) {
            int mid = (high + low) / 2;
            if (levels[mid] < tofind) {
                low = mid;
            } else {
                high = mid;
            }
        }

        if (high >= 0 && high < end) {
            if (levels[high] == tofind) {
                return high;
            }
        }

        if (low >= 0 && low < end) {
            if (levels[low] <= tofind) {
                return low;
            }
        }

        return -1;
    }

    /**
     * Precondition: initialize has run, otherwise levels is null.
     */
    public void addCell(TableCell cell) {
        int col = cell.getColumn();
        if (col < minLevel) {
            col = minLevel;
        }

        int row = cell.getRow();
        boolean added = false;
        // The scan starts at the most recently registered level. If the cell starts past the
        // matching level, it is also stored under the following registered level without a new
        // index. For example, with levels [1,3,5] a row-2 cell at column 4 goes into levels 3 and
        // 5.
        if (row != 1) {
            // 检查元素适合放在哪一个level中
            int size = levels.size();
            for (int i = size - 1; i >= 0; i--) {
                int l = levels.get(i);
                if (l <= col) {
                    addToLevel(cell, l, true);
                    if (l < col && i + 1 < levels.size()) {
                        addToLevel(cell, levels.get(i + 1), false);
                    }

                    added = true;
                    break;
                }
            }
        } else {
            // Row-1 cells register their column as a level, then fall through to be stored under
            // it.
            if (!levelSet.contains(col)) {
                levelSet.add(col);
                levels.add(col);
            }
        }

        // Also reached by later-row cells when no registered level lies at or left of col.
        if (!added) {
            // add to its own level
            addToLevel(cell, col, true);
        }
    }

    public void sortLevels() {
        // Runs only when some cell has been added.
        if (cellsByLevel != null && cellsByLevel.size() > 0) {
            Set<Integer> slevelSet = cellsByLevel.keySet();
            sortedLevels = new Integer[slevelSet.size()];
            int i = 0;
            for (Integer level : slevelSet) {
                sortedLevels[i] = level;
                i++;
            }

            Arrays.sort(sortedLevels, Integer::compare);
            // The level list and set are only needed while adding, so they are emptied here.
            levels.clear();
            levelSet.clear();
        }
    }

    /**
     * Picks the level at or left of col, then returns the first cell in that bucket, in insertion
     * order, whose ranges contain the point.
     */
    public TableCell findCell(int col, int row) {
        if (sortedLevels != null && sortedLevels.length > 0) {
            final int level = binarySearchLevel(sortedLevels, 0, sortedLevels.length, col);
            // When the search returns -1, lev stays -1, which matches no key, so the lookup yields
            // null and the miss is logged.
            int lev = level;
            if (level >= 0 && level < sortedLevels.length) {
                lev = sortedLevels[level];
            }

            List<TableCell> cells = cellsByLevel.get(lev);
            if (cells == null) {
                com.winom.olog.Log.debugFormat("TableCoordinator", "Can't locate: %d:%d", col, row);
                return null;
            }

            for (TableCell c : cells) {
                if (c.getColumn() <= col && c.getColumn() + c.getColumnSpan() > col
                        && c.getRow() <= row && c.getRow() + c.getRowSpan() > row) {
                    return c;
                }
            }
        }

        return null;
    }

    /**
     * size only presizes the containers. Calling this again discards all cells and restarts
     * indexing at 0.
     */
    public void initialize(int size) {
        cellsByLevel = new HashMap<>(size);
        minLevel = 1;
        nextIndex = 0;

        levels = new ArrayList<>(size);
        levelSet = new HashSet<>(size);
    }

}
