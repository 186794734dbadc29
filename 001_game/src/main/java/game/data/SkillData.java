/*
 * Reads a skill record: a counted list of entries, each a short id, a byte type and a byte level,
 * then seven fixed shorts.
 */
package game.data;

import java.io.DataInputStream;

public class SkillData extends DataRecord
{
    /**
     * ids, types and levels are parallel arrays indexed by entry.
     */
    public short[] ids;
    public byte[] types;
    public byte[] levels;
    public short baseCost;
    public short maxLevel;
    public short cooldown;
    public short power;
    public short range;
    public short duration;
    public short targetCount;
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // Each entry takes four bytes, so a record with two entries is 2 + 2 + 8 + 14 = 26 bytes.
        final short length = dis.readShort();
        this.ids = new short[length];
        this.types = new byte[length];
        this.levels = new byte[length];
        for (int i = 0; i < length; ++i) {
            this.ids[i] = dis.readShort();
            this.types[i] = dis.readByte();
            this.levels[i] = dis.readByte();
        }
        this.baseCost = dis.readShort();
        this.maxLevel = dis.readShort();
        this.cooldown = dis.readShort();
        this.power = dis.readShort();
        this.range = dis.readShort();
        this.duration = dis.readShort();
        this.targetCount = dis.readShort();
    }
    
    @Override
    public DataRecord newInstance() {
        return new SkillData();
    }
}
