/*
 * Keeps up to four equipped items, one per slot chosen by each item's tier index, and sums their
 * stat arrays for stat recalculation. save and load walk all four slots in the same order, whether
 * a slot is empty or not.
 */
package game.battle.skill;

import game.actor2.EventObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Inventory {
    private EventObject[] items = new EventObject[4];

    public EventObject get(int index) {
        if (!isValid(index)) {
            return null;
        }
        return items[index];
    }

    public EventObject put(EventObject item) {
        int slot = item.definition.armData.getTierIndex();
        if (!isValid(slot)) {
            // An out-of-range tier is not stored, and the null it returns matches the result for
            // an empty slot.
            return null;
        }
        EventObject old = items[slot];
        // Replaces whatever held this tier; the caller gets the old item back.
        items[slot] = item;
        return old;
    }

    private boolean isValid(int index) {
        return (index < 4) && (index >= 0);
    }

    int[] sumStats() {
        int[] stats = new int[14];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                addStats(stats, items[i].getPalette());
            }
        }
        return stats;
    }

    private void addStats(int[] target, int[] source) {
        for (int i = 0; i < target.length; i++) {
            // Each item's array must hold at least 14 entries, one per stat.
            target[i] += source[i];
        }
    }

    public void save(DataOutputStream stream)
            throws Exception {
        for (int i = 0; i < items.length; i++) {
            EventObject.writeTo(items[i], stream);
        }
    }

    public void load(DataInputStream stream) throws Exception {
        for (int i = 0; i < items.length; i++) {
            items[i] = EventObject.read(stream);
        }
    }
}
