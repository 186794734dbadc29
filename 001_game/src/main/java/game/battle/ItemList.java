/*
 * Holds a fixed array of actions with one current index and a state byte. setIndex moves the index
 * and resets the state to 0, while the two setters only change the state, so each new index starts
 * reset.
 */
package game.battle;

/**
 * Fixed-size list with a current index and a selection state
 * (0: reset, 1: selected, 2: done).
 */
public class ItemList {
       private ActionData[] items;
    private int index;
    private byte state;

    public ItemList(int count) {
        items = new ActionData[count];
    }

    public void setItem(int index, ActionData data) {
        items[index] = data;
    }

    public ActionData getItem(int i) {
        return items[i];
    }

    /**
     * There is no range check: an index outside 0..size()-1 throws, and an unset slot returns
     * null.
     */
    public ActionData getCurrent() {
        return items[index];
    }

    public void setIndex(int i) {
        index = i;
        state = 0;
    }

    public void setStateSelected() {
        state = 1;
    }

    public void setStateDone() {
        state = 2;
    }

    public byte getState() {
        return state;
    }

    public int size() {
        return items.length;
    }

    public boolean isDone() {
        return state == 2;
    }
}
