/*
 * Reads one fixed 14-byte record (short id, int armId, short changeType, int changeValue, short
 * changeCount), and newInstance lets DataManager create fresh copies.
 */
package game.data;

import java.io.DataInputStream;

public class ChangeArmData extends DataRecord
{
    public int armId;
    public short changeType;
    public int changeValue;
    public short changeCount;
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        this.armId = dis.readInt();
        this.changeType = dis.readShort();
        this.changeValue = dis.readInt();
        this.changeCount = dis.readShort();
    }
    
    @Override
    public DataRecord newInstance() {
        return new ChangeArmData();
    }
}
