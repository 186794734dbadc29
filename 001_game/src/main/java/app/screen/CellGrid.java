/*
 * Holds a rows-by-cols inventory of GridCell slots in one flat row-major array, with two
 * RingSelectors tracking the cursor: up over rows, down over columns. Stacking checks capacity
 * with lacksRoom and fills with fillFrom, which tops up partial stacks of the same item id before
 * spilling into empty slots. handleMove turns direction presses into cursor steps and, at an edge,
 * hands focus to a linked neighbour grid through InventoryMenu. init must run before any other
 * call, and readState and writeState save and restore the cells as a count followed by one item
 * and one count byte per cell.
 */
package app.screen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import game.MainCanvas;
import game.actor2.EventObject;
import game.battle.RingSelector;

class CellGrid {
    public RingSelector up;
    public RingSelector down;

    private GridCell[] cells;
    private int rows;
    private int cols;
    private int width;
    private int height;

    /**
     * Neighbour grids that receive focus when the cursor is pushed past an edge; any of them may
     * be null, and then the edge press stays in this grid.
     */
    protected CellGrid left;
    protected CellGrid right;
    protected CellGrid above;
    protected CellGrid below;

    void resetCursors() {
        down.reset();
        up.reset();
    }

    int cursorRow() {
        return up.getCursor();
    }

    int firstVisibleRow() {
        return up.getWindowStart();
    }

    int lastVisibleRow() {
        return up.getWindowEnd();
    }

    int cursorColumn() {
        return down.getCursor();
    }

    int firstVisibleColumn() {
        return down.getWindowStart();
    }

    int lastVisibleColumn() {
        return down.getWindowEnd();
    }

    public boolean isUpEnd() {
        return up.getCursor() == 0;
    }

    public boolean isDownEnd() {
        return up.getCursor() == (up.getCount() - 1);
    }

    public boolean isLeftEnd() {
        return down.getCursor() == 0;
    }

    public boolean isRightEnd() {
        return down.getCursor() == (down.getCount() - 1);
    }

    /**
     * Row-major lookup: with 4 columns, row 2 column 1 maps to index 2*4+1 = 9.
     */
    GridCell cellAt(int row, int col) {
        int index = indexOf(row, col);
        return cells[index];
    }

    private int indexOf(int row, int col) {
        return (row * cols) + col;
    }

    GridCell[] getCells() {
        return cells;
    }

    void setCells(GridCell[] cells) {
        this.cells = cells;
    }

    GridCell currentCell() {
        return cellAt(cursorRow(), cursorColumn());
    }

    /**
     * Adds only cells that hold an item with the given definition id and have a nonzero count, so
     * cleared slots never appear in out.
     */
    void collectByType(Vector out, int itemId) {
        for (int i = 0; i < cells.length; i++) {
            EventObject it = cells[i].getItem();
            if (it != null && it.definition.id == itemId && !cells[i].isEmpty()) {
                out.addElement(cells[i]);
            }
        }
    }

    private int firstEmptyIndex() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    int countEmpty() {
        int count = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies item and count from cell into the first empty slot and leaves cell itself untouched;
     * returns that slot's index, or -1 when every slot is occupied.
     */
    int placeInEmpty(GridCell cell) {
        int idx = firstEmptyIndex();
        if (idx >= 0) {
            cells[idx].setItem(cell.getItem());
            cells[idx].setCount(cell.getCount());
        }
        return idx;
    }

    /**
     * The selectors must exist before resetCursors and the array before clearCells. That is why
     * this order is fixed.
     */
    void init(int nrows, int ncols, int nwidth, int nheight) {
        rows = nrows;
        cols = ncols;
        width = nwidth;
        height = nheight;
        // Columns are tracked by down and rows by up, which is why cursorColumn reads down and
        // cursorRow reads up.
        down = new RingSelector(cols, height);
        up = new RingSelector(rows, width);
        cells = new GridCell[rows * cols];
        clearCells();
        resetCursors();
    }

    public void clearCells() {
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new GridCell();
        }
    }

    boolean cannotFit(GridCell cell) {
        return lacksRoom(cell.getItem(), cell.getCount(), cell.getStackSize());
    }

    // True when the free space for this item type is smaller than totalNeeded.
    boolean lacksRoom(EventObject obj, int totalNeeded, int slotSize) {
        int freeSlots = countEmpty();
        Vector stacks = new Vector();
        collectByType(stacks, obj.definition.id);

        // Example: 3 empty slots, slotSize 10 and two same-id stacks of 7 and 4 give 30 + 3 + 6 =
        // 39 units of room, so a need of 40 returns true.
        int space = freeSlots * slotSize;
        for (int i = 0; i < stacks.size(); i++) {
            GridCell c = (GridCell) stacks.elementAt(i);
            space += slotSize - c.getCount();
        }
        return space < totalNeeded;
    }

    void moveUp() {
        currentCell().onTurnStart();
    }

    void refreshCurrent() {
        currentCell().onTurnEnd();
    }

    boolean isCurrentEmpty() {
        return currentCell().isEmpty();
    }

    /**
     * Returns the index of the last slot written, or -1 if nothing was written; during spilling
     * the incoming cell's count is overwritten chunk by chunk, so it ends holding the last chunk's
     * size.
     */
    int fillFrom(GridCell cell) {
        int landed = -1;
        int slotSize = cell.getStackSize();
        int remaining = cell.getCount();

        // Scans from the last index down, so partial stacks near the end are topped up first;
        // empty slots have type -1 and are skipped whenever cell holds an item.
        for (int i = cells.length; --i >= 0;) {
            GridCell target = cells[i];
            if (target.getItemType() != cell.getItemType()) {
                continue;
            }
            int have = target.getCount();
            if (have >= slotSize) {
                continue;
            }

            landed = i;
            // Example: slotSize 10, a stack of 6 and remaining 25 give combined 31, so the stack
            // becomes 10 and 21 carries on to the next match.
            int combined = have + remaining;
            if (combined <= slotSize) {
                target.setCount(combined);
                remaining = 0;
                break;
            }

            target.setCount(slotSize);
            remaining = combined - slotSize;
        }

        // Spill leftovers into empty slots
        while (remaining > 0) {
            // Continuing the example, 21 is placed as chunks of 10, 10 and 1; placeInEmpty returns
            // -1 once no slot is empty, so landed can end as -1 even after stacks were topped up.
            if (remaining > slotSize) {
                cell.setCount(slotSize);
                remaining -= slotSize;
            } else {
                cell.setCount(remaining);
                remaining = 0;
            }
            landed = placeInEmpty(cell);
        }
        return landed;
    }

    /**
     * Resets both grids' cursors to their start before focus moves, then lets InventoryMenu make
     * other the selected bag; a null neighbour returns false and changes nothing.
     */
    boolean swapWith(CellGrid other) {
        if (other == null) {
            return false;
        }
        resetCursors();
        other.resetCursors();
        refreshCurrent();
        InventoryMenu.getInstance().selectBag(other);
        return true;
    }

    /**
     * Handles one direction press per call: the cell under the cursor first gets onTurnEnd, then
     * either the cursor steps or, at the edge, focus moves to a neighbour whose current cell gets
     * onTurnStart. Row edges hand off to left and right, column edges to above and below. With a
     * null neighbour the cursor stays put and this grid's current cell gets onTurnStart again.
     * Returns false only when no direction key is pressed.
     */
    boolean handleMove() {
        if (MainCanvas.isUpPressed()) {
            refreshCurrent();
            if (isUpEnd()) {
                boolean swapped = swapWith(left);
                if (swapped) {
                    left.moveUp();
                    return true;
                }
            } else {
                up.retreat(1);
            }
            moveUp();
            return true;
        }

        if (MainCanvas.isDownPressed()) {
            refreshCurrent();
            if (isDownEnd()) {
                boolean swapped = swapWith(right);
                if (swapped) {
                    right.moveUp();
                    return true;
                }
            } else {
                up.advance(1);
            }
            moveUp();
            return true;
        }

        if (MainCanvas.isLeftPressed()) {
            refreshCurrent();
            if (isLeftEnd()) {
                boolean swapped = swapWith(above);
                if (swapped) {
                    above.moveUp();
                    return true;
                }
            } else {
                down.retreat(1);
            }
            moveUp();
            return true;
        }

        if (MainCanvas.isRightPressed()) {
            refreshCurrent();
            if (isRightEnd()) {
                boolean swapped = swapWith(below);
                if (swapped) {
                    below.moveUp();
                    return true;
                }
            } else {
                down.advance(1);
            }
            moveUp();
            return true;
        }

        return false;
    }

    /**
     * Replaces the cell array with freshly read cells; a zero stored count leaves the cell empty
     * and drops the item read for it. rows, cols and the selectors stay unchanged, so the stored
     * count needs to equal rows*cols for cellAt to index correctly.
     */
    void readState(DataInputStream in) throws Exception {
        short count = in.readShort();
        GridCell[] c1 = new GridCell[count];
        for (int i = 0; i < count; i++) {
            GridCell gc = new GridCell();
            c1[i] = gc;
            EventObject obj = EventObject.read(in);
            byte stored = in.readByte();

            if (stored == 0) {
                continue;
            }

            gc.setItem(obj);
            gc.setCount(stored);
        }
        setCells(c1);
    }

    /**
     * Writes every cell, empty or not, so readState can read the same item-then-byte pair for
     * each; the count goes out as one signed byte, which round-trips values from -128 to 127.
     */
    void writeState(DataOutputStream out) throws Exception {
        GridCell[] cs = getCells();
        int count = cs.length;
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            GridCell gc = cs[i];
            EventObject obj = gc.getItem();
            EventObject.writeTo(obj, out);
            out.writeByte(gc.getCount());
        }
    }
}
