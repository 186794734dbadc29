package game.data;

import java.io.DataInputStream;

public class ArmData extends DataRecord
{
    public int[] statBonuses;
    public byte quality;
    public byte tier;
    
    public DataRecord newInstance() {
        return new ArmData();
    }
    
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        // Tier is read before quality, which is the reverse of the field declaration order.
        this.tier = dis.readByte();
        this.quality = dis.readByte();
        // Every record carries exactly 14 stat bonuses, with no count in the stream.
        this.statBonuses = new int[14];
        for (int i = 0; i < 14; ++i) {
            this.statBonuses[i] = dis.readInt();
        }
    }
    
    /**
     * Tiers 1 and 2 share index 0, and tiers 3 to 5 map to 1 to 3. Any other tier gives -1, so
     * callers must check for it before using the result as an index.
     */
    public int getTierIndex() {
        switch (this.tier) {
            case 1:
            case 2: {
                return 0;
            }
            case 3: {
                return 1;
            }
            case 4: {
                return 2;
            }
            case 5: {
                return 3;
            }
            default: {
                return -1;
            }
        }
    }
}
