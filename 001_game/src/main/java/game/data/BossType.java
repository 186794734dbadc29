package game.data;

import java.io.DataInputStream;

public class BossType extends DataRecord
{
    public int exp;
    public short startLevel;
    public short moveSpeed;
    public short spawnRate;
    public short attackRange;
    public short[] phaseIds;
    public short[] phaseCounts;
    public short[] phaseDelays;
    public short hpBonus;
    public short dropBonus;
    public short atkBonus;
    public short defBonus;
    public short[] skillIds;
    
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        this.exp = dis.readInt();
        // The start level is stored zero-based: a file value of 1 becomes 0.
        this.startLevel = (short)(dis.readShort() - 1);
        // attackRange is read before moveSpeed and spawnRate, unlike the declaration order.
        this.attackRange = dis.readShort();
        this.moveSpeed = dis.readShort();
        this.spawnRate = dis.readShort();
        // Each phase has an id, a count and a delay in parallel arrays. A negative length fails
        // the allocation.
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
        // The skill list sits between the bonuses and dropBonus. dropBonus is the last short of
        // the record.
        final short skillCount = dis.readShort();
        this.skillIds = new short[skillCount];
        for (int j = 0; j < this.skillIds.length; ++j) {
            this.skillIds[j] = dis.readShort();
        }
        this.dropBonus = dis.readShort();
    }
    
    public DataRecord newInstance() {
        return new BossType();
    }
}
