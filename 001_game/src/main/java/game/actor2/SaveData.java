/*
 * Holds saved progress and moves it to and from a stream as a flat run of ints. Spawn entries,
 * keyed by map and index through spawnKey, hold state, x and y. A cleared map is stored as a key
 * with value 1. write and read must keep the same order: five ints, then the spawn count with key
 * and three ints per entry, then the cleared count with one key each. read adds into the existing
 * tables rather than replacing them.
 */
package game.actor2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

import lib.engine.core.util.IntMap;

/**
 * Saved progress: player health, energy and rage plus per-map spawn and cleared tables.
 */
public class SaveData {
    public int mapId;
    public int stageIndex;
    public int health;
    public int energy;
    public int rage;
    public short flagA;
    public short flagB;
    public IntMap spawnTable;
    public IntMap clearedTable;

    public SaveData() {
        spawnTable = new IntMap();
        clearedTable = new IntMap();
    }

    public void putSpawn(int mapId, int index, int state, int x, int y) {
        spawnTable.put(spawnKey(mapId, index), new int[]{state, x, y});
    }

    private int spawnKey(int mapId, int index) {
        // One key per map and index while the index stays under 10000, e.g. map 3 index 2 gives
        // 30002.
        return mapId * 10000 + index;
    }

    public int[] getSpawn(int mapId, int index) {
        int[] entry = (int[]) spawnTable.get(spawnKey(mapId, index));
        if (entry == null)
            entry = new int[3];
        return entry;
    }

    public int isCleared(int mapId) {
        Integer value = (Integer) clearedTable.get(mapId);
        // Returns 1 for any stored value and 0 when the map has no entry.
        if (value == null)
            return 0;
        else
            return 1;
    }

    public void markCleared(int mapId) {
        clearedTable.put(mapId, new Integer(1));
    }

    public void write(DataOutputStream out) throws Exception {
        out.writeInt(mapId);
        out.writeInt(stageIndex);
        out.writeInt(health);
        out.writeInt(energy);
        out.writeInt(rage);
        out.writeInt(spawnTable.size());
        for (Enumeration e = spawnTable.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            out.writeInt(key.intValue());
            // The stored key is already combined by spawnKey, so it is written as is and read back
            // without recomputing.
            int[] val = (int[]) spawnTable.get(key);
            out.writeInt(val[0]);
            out.writeInt(val[1]);
            out.writeInt(val[2]);
        }

        out.writeInt(clearedTable.size());
        // Only the keys are written; read rebuilds the value 1 through markCleared.
        for (Enumeration e = clearedTable.keys(); e.hasMoreElements(); out.writeInt(((Integer) e.nextElement()).intValue()));
    }

    public void read(DataInputStream in) throws Exception {
        mapId = in.readInt();
        stageIndex = in.readInt();
        health = in.readInt();
        energy = in.readInt();
        rage = in.readInt();
        int num = in.readInt();
        for (int i = 0; i < num; i++) {
            int key = in.readInt();
            int val[] = new int[3];
            val[0] = in.readInt();
            val[1] = in.readInt();
            val[2] = in.readInt();
            spawnTable.put(key, val);
        }

        num = in.readInt();
        for (int i = 0; i < num; i++)
            markCleared(in.readInt());

    }
}
