/*
 * A data record giving each of 14 stats as a base value plus a per-level growth.
 */
package game.battle.skill;

import game.data.DataRecord;

import java.io.DataInputStream;

public class StatTable extends DataRecord {
    private short[] baseValues = new short[14];
    private short[] growthValues = new short[14];

    public void readFrom(DataInputStream stream)
            throws Exception {
        id = stream.readShort();
        for (int i = 0; i < baseValues.length; i++) {
            // After the id, base and growth are read interleaved, one pair per stat.
            baseValues[i] = stream.readShort();
            growthValues[i] = stream.readShort();
        }
    }

    int valueAt(int level, int statIndex) {
        // Example: base 10, growth 3 and level 4 give 22.
        return baseValues[statIndex] + growthValues[statIndex] * level;
    }

    public DataRecord newInstance() {
        return new StatTable();
    }
}
