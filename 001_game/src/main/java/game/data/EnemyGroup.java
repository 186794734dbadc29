/*
 * Reads a group record as a short id followed by a short-counted list of shorts; a count of zero
 * gives an empty groupIds array.
 */
package game.data;

import java.io.DataInputStream;

public class EnemyGroup extends DataRecord
{
    public short[] groupIds;
    
    @Override
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        final short length = dis.readShort();
        this.groupIds = new short[length];
        for (int i = 0; i < length; ++i) {
            this.groupIds[i] = dis.readShort();
        }
    }
    
    @Override
    public DataRecord newInstance() {
        return new EnemyGroup();
    }
}
