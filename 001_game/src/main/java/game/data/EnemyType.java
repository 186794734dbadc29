/*
 * Reads a fixed 14-byte enemy type record. DataManager loads this table before EnemyData, whose
 * records point at these.
 */
package game.data;

import java.io.DataInputStream;

public class EnemyType extends DataRecord
{
    public int minScore;
    public int maxScore;
    public short level;
    public short typeFlag;
    
    public void readFrom(final DataInputStream dis) throws Exception {
        this.id = dis.readShort();
        this.minScore = dis.readInt();
        this.maxScore = dis.readInt();
        // Stored one below the stream value: 1 becomes 0.
        this.level = (short)(dis.readShort() - 1);
        this.typeFlag = dis.readShort();
    }
    
    public DataRecord newInstance() {
        return new EnemyType();
    }
}
