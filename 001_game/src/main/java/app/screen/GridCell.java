/*
 * Holds one inventory slot: an item, a stack count and a screen position used by draw. Emptiness
 * depends on count alone, and setCount(0) or consume down to zero also drops the item.
 */
package app.screen;

import javax.microedition.lcdui.Graphics;

import game.actor2.EventObject;

public class GridCell {
    private EventObject item = null;
    private int count = 0;
    private int x;
    private int y;

    GridCell() {
    }

    void copyFrom(GridCell src) {
        setItem(src.item);
        count = src.count;
    }

    void setItem(EventObject item) {
        this.item = item;
    }

    public EventObject getItem() {
        return item;
    }

    int getItemType() {
        if (item == null) {
            return -1;
        }
        return item.definition.id;
    }

    public void consume(int amount) {
        // A count of -1 is never reduced, so such a cell is not used up by consume.
        if (count == -1) {
            return;
        }
        count -= amount;
        if (count <= 0) {
            clearCell();
        }
    }

    private void clearCell() {
        count = 0;
        item = null;
    }

    void setCount(int count) {
        this.count = count;
        if (count == 0) {
            clearCell();
        }
    }

    public int getCount() {
        return count;
    }

    int getStackSize() {
        // With no item the stack size falls back to 1.
        if (item == null) {
            return 1;
        }
        return item.definition.stackSize;
    }

    boolean isEmpty() {
        return count == 0;
    }

    void onTurnStart() {
    }

    void onTurnEnd() {
    }

    public void draw(Graphics g) {
        if (isEmpty()) {
            return;
        }
        if (item == null) {
            return;
        }
        item.paintAt(g, x, y);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setPosition(int x, int y) {
        // Coordinates are truncated to short range, so 40000 would be stored as -25536.
        this.x = (short) x;
        this.y = (short) y;
    }
}
