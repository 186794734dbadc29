/*
 * Describes a boss read from one fixed-order record: a scalar header, a counted table of phase
 * entries, three bonuses, a counted summon list, then dropBonus. DataManager fills its table
 * through loadTable, using newInstance as the factory for each record.
 */
package game.data;

import java.io.DataInputStream;

public class BossType extends DataRecord
{
    public int spriteId;
    public short startLevel;
    public short phase1HpPercent;
    public short phase2HpPercent;
    public short statTableId;
    /**
     * phaseIds, phaseCounts and phaseDelays are parallel arrays: index i of each comes from the
     * same three-short entry in the stream.
     */
    public short[] phaseIds;
    public short[] phaseCounts;
    public short[] phaseDelays;
    public short hpBonus;
    public short dropBonus;
    public short atkBonus;
    public short defBonus;
    public short[] summonGroupIds;
    
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        this.spriteId = dis.readInt();
        // Stored one less than the stream value, so a stream value of 1 becomes 0.
        this.startLevel = (short)(dis.readShort() - 1);
        // statTableId is read before phase1HpPercent and phase2HpPercent, unlike the declaration order.
        this.statTableId = dis.readShort();
        this.phase1HpPercent = dis.readShort();
        this.phase2HpPercent = dis.readShort();
        // A negative count makes the array allocation throw, which ends the whole table load in
        // loadTable.
        final short length = dis.readShort();
        this.phaseIds = new short[length];
        this.phaseCounts = new short[length];
        this.phaseDelays = new short[length];
        for (int i = 0; i < length; ++i) {
            this.phaseIds[i] = dis.readShort();
            this.phaseCounts[i] = dis.readShort();
            this.phaseDelays[i] = dis.readShort();
        }
        this.hpBonus = dis.readShort();
        this.atkBonus = dis.readShort();
        this.defBonus = dis.readShort();
        // The summon group list sits between the bonuses and dropBonus. dropBonus is the last short of
        // the record.
        final short groupCount = dis.readShort();
        this.summonGroupIds = new short[groupCount];
        for (int j = 0; j < this.summonGroupIds.length; ++j) {
            this.summonGroupIds[j] = dis.readShort();
        }
        this.dropBonus = dis.readShort();
    }
    
    public DataRecord newInstance() {
        return new BossType();
    }
}
